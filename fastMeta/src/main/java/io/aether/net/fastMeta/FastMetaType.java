package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Writes and reads one type in the FastMeta binary format.
 */
public interface FastMetaType<T> {
  void serialize(FastFutureContext ctx, T obj, DataOut out);

  T deserialize(FastFutureContext ctx, DataIn in);
}
