// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils;

public class AString {
    private final StringBuilder sb = new StringBuilder();

    public AString add(Object value) {
        sb.append(value);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
