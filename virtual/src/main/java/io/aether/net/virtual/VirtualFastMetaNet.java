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
    public <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> contextConfigurator) {
        return new VirtualFastMetaServer<>(uri, localApiMeta, contextConfigurator);
    }

    @Override
    public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> context) {
        return new VirtualFastMetaClient<>(localApiMeta, uri, context);
    }

    @Override
    public <LT> FastMetaBroadcast<LT> makeBroadcastClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> contextConfigurator) {
        return new VirtualFastMetaBroadcast<>(uri, localApiMeta, contextConfigurator);
    }
}
