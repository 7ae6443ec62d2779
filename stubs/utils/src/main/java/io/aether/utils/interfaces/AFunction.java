// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.interfaces;

@FunctionalInterface
public interface AFunction<T, R> {
    R apply(T value);
}
