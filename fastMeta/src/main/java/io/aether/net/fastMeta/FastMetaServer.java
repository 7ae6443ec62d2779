package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

public interface FastMetaServer<LT> extends Destroyable {
  /**
   * Completes once the server listens.
   */
  AFuture ready();

  AFuture stop();

  /**
   * Contexts of the current client connections
   */
  Iterable<MetaContext> handlers();
}
