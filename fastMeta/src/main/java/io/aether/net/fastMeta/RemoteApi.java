/*
 * Remote handle with its context; flush() without an argument passes a fresh AFuture.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;

public interface RemoteApi {

  void flush(AFuture sendFuture);

  default void flush() {
    flush(AFuture.make());
  }

  FastFutureContext getFastMetaContext();
}
