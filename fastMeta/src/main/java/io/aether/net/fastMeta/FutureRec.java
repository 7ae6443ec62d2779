package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public interface FutureRec {
  /**
   * Read result from 'dataIn'
   */
  void onDone(DataIn dataIn);

  /**
   * Read error from 'dataIn'
   */
  void onError(DataIn dataIn);
}
