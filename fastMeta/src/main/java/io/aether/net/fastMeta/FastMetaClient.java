/*
 * Connection that also exposes flush, which takes an AFuture.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;

public interface FastMetaClient<LT, RT extends RemoteApi> extends FastMetaNet.Connection<LT, RT> {
  void flush(AFuture sendFuture);
}
