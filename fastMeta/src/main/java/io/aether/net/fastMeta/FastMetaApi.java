package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

/**
 * One side of an API, written by the library's caller (generated in real use). LT is the API this
 * side serves, RT the proxy for the other side.
 */
public interface FastMetaApi<LT, RT> {
  /**
   * Reads every command in 'in' and calls the local API that 'ctx' carries.
   */
  void makeLocal(MetaContext ctx, DataIn in);

  /**
   * A proxy whose calls write commands into 'ctx'.
   */
  RT makeRemote(FastFutureContext ctx);

  boolean isValidCommand(int commandId);
}
