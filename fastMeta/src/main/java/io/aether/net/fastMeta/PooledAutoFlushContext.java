package io.aether.net.fastMeta;

import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

/**
 * An AutoFlushContext whose buffer comes from a pool and goes back on retire. The destroyer
 * retires it when its owner goes.
 */
public class PooledAutoFlushContext extends AutoFlushContext implements Destroyable {
  private final Destroyer destroyer;
  private final BufferPool pool;

  public PooledAutoFlushContext(Destroyer destroyer, BufferPool pool) {
    this.destroyer = destroyer;
    this.pool = pool;
    buffer = pool.acquire();
    destroyer.add(this);
  }

  @Override
  public void retire() {
    synchronized (this) {
      if (retired) return;
      super.retire();
      pool.release(buffer);
      buffer = new DataInOut(1);
    }
    destroyer.remove(this);
  }

  @Override
  public AFuture destroy(boolean force) {
    retire();
    return AFuture.completed();
  }
}
