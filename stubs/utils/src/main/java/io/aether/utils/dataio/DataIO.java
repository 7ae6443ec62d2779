// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.dataio;

public interface DataIO extends DataIn, DataOut {
}
