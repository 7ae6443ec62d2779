package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

public interface FastMetaServer<LT, RT extends RemoteApi> extends Destroyable {
  interface Handler<LT, RT extends RemoteApi> {
    LT onNewConnection(FastMetaNet.Connection<LT, RT> connection);

    void onConnectionClose(FastMetaNet.Connection<LT, RT> client);
  }

  AFuture stop();

  /**
   * Current client connections
   */
  Iterable<FastMetaNet.Connection<LT, RT>> handlers();
}
