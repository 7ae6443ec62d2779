// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.interfaces;

import io.aether.utils.futures.AFuture;

public interface Destroyable {
    AFuture destroy(boolean force);
}
