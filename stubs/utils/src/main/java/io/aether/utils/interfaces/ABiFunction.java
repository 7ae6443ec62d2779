// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.interfaces;

@FunctionalInterface
public interface ABiFunction<A, B, R> {
    R apply(A a, B b);
}
