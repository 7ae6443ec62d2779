/*
 * Supplies the virtual-thread networking implementation: each factory method builds the matching
 * server, client or broadcast class from this package. The static initializer stores an instance
 * in INSTANCE when this class is initialized, so loading the class is what registers it.
 */
package io.aether.net.virtual;

import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.interfaces.AFunction;

import java.net.URI;

public class VirtualFastMetaNet implements FastMetaNet {

    static {
        INSTANCE.set(new VirtualFastMetaNet());
    }

    @Override
    public <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        return new VirtualFastMetaServer<>(uri, localApiMeta, localApiFactory);
    }

    @Override
    public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        return new VirtualFastMetaClient<>(localApiMeta, uri, localApiFactory);
    }

    @Override
    public <LT> FastMetaBroadcast<LT> makeBroadcastClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        return new VirtualFastMetaBroadcast<>(uri, localApiMeta, localApiFactory);
    }
}
