package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.Destroyable;

/**
 * Sends requests to every listener at a broadcast address; the answers reach the local API.
 */
public interface FastMetaBroadcast<LT> extends Destroyable {
  AFuture ready();

  <RT extends RemoteApi> void send(FastMetaApi<LT, RT> remoteApiMeta, AConsumer<RT> reqBuilder);
}
