/*
 * Context that holds a local API, either passed in directly or built by a factory.
 */
package io.aether.net.fastMeta;

import io.aether.utils.interfaces.AFunction;

public class FastApiContextLocal<LT> extends MetaContextBase {
    public final LT localApi;
    /**
     * The factory receives this context while localApi is still null.
     */
    public FastApiContextLocal(AFunction<FastApiContextLocal<LT>, LT> localApi) {
        this.localApi = localApi.apply( this);
    }
    public FastApiContextLocal(LT localApi) {
        this.localApi = localApi;
    }
}
