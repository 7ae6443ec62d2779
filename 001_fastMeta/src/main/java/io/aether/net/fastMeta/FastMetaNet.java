package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Destroyable;

import java.net.URI;

@SuppressWarnings({"InterfaceTypeParameterName", "unused", "PMD.UnnecessaryFullyQualifiedName"})
public interface FastMetaNet {
  ARFuture<FastMetaNet> INSTANCE = ARFuture.make();

  interface Connection<LT, RT extends RemoteApi> extends Destroyable {
    /**
     * Start to process incoming data.
     */
    void read();

    /**
     * Stop processing incoming data.
     */
    void stopRead();

    AFuture write(final byte[] byteArray);

    LT getLocalApi();

    RT getRemoteApi();

    boolean isWritable();

    FastFutureContext getMetaContext();

  }

  interface WritableConsumer {
    void apply(boolean v);
  }

  <LT, RT extends RemoteApi> FastMetaClient<LT, RT> makeClient(URI uri, //
      FastMetaApi<LT, ?> localApiRec, FastMetaApi<?, RT> remoteApiRec, //
      AFunction<RT, LT> localApiConstructor, WritableConsumer writebleCallback);

  <LT, RT extends RemoteApi> FastMetaServer<LT, RT> makeServer(URI uri, //
      FastMetaApi<LT, ?> localApiRec, //
      FastMetaApi<?, RT> remoteApiRec, //
      FastMetaServer.Handler<LT, RT> handler);
}
