/*
 * Network entry point that builds servers and clients for a URI from a local API description and a
 * factory for the local API object, and defines the connection contract they use. The abstract
 * makeServer and makeClient are the only required methods; every default overload here funnels
 * into one of them.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Destroyable;

import java.net.URI;
import java.util.function.Supplier;

@SuppressWarnings({"InterfaceTypeParameterName", "unused", "PMD.UnnecessaryFullyQualifiedName"})
public interface FastMetaNet {
  // Created unset by ARFuture.make(); callers reach the network implementation through this shared
  // future.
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

  <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory);

  <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory);

  // By default contextFactory is ignored and the three-argument makeServer is called.
  default <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta,
      AFunction<MetaContext, LT> localApiFactory, Supplier<MetaContext> contextFactory) {
    return makeServer(uri, localApiMeta, localApiFactory);
  }

  // Throws UnsupportedOperationException unless an implementation overrides it.
  default <LT> FastMetaBroadcast<LT> makeBroadcastClient(URI uri, FastMetaApi<LT, ?> localApiMeta,
      AFunction<MetaContext, LT> localApiFactory) {
    throw new UnsupportedOperationException("Broadcast client is not supported by " + getClass().getSimpleName());
  }

  // Builds the client context first, then derives the remote proxy from it with makeRemote.
  default <LT, RT extends RemoteApi> RT makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta,
      FastMetaApi<?, RT> remoteApiMeta, LT localApi) {
    return makeClient(uri, localApiMeta, localApi).makeRemote(remoteApiMeta);
  }

  // Wraps the fixed localApi in a factory that ignores its context; the cast selects the factory
  // overload rather than this one.
  default <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, LT localApi) {
    return makeClient(uri, localApiMeta, (AFunction<MetaContext, LT>) ctx -> localApi);
  }
}
