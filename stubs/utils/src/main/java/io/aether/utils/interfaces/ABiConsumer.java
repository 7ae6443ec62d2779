// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.interfaces;

@FunctionalInterface
public interface ABiConsumer<A, B> {
    void accept(A a, B b);
}
