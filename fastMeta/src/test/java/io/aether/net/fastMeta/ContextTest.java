/*
 * Tests the context classes one behaviour at a time: automatic flushing once a receiver is set, no
 * output from a retired pooled context, one-time futures with distinct ids, and the byte layout of
 * a result command.
 */
package io.aether.net.fastMeta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ContextTest {
  @Test
  void queuedDataReachesTheFlushReceiverByItself() {
    AutoFlushContext ctx = new AutoFlushContext();
    List<byte[]> sent = new ArrayList<>();
    ctx.sendToRemote(new byte[] {1});
    assertEquals(1, ctx.size(), "kept while no receiver is set");
    ctx.onFlushData(sent::add);
    // The byte queued before any receiver existed goes out here as its own array, separate from
    // the later send.
    ctx.fireWritable(true);
    ctx.sendToRemote(new byte[] {2, 3});
    assertEquals(2, sent.size());
    assertArrayEquals(new byte[] {1}, sent.get(0));
    assertArrayEquals(new byte[] {2, 3}, sent.get(1));
    assertTrue(ctx.isEmpty());
  }

  @Test
  void retiredPooledContextSendsNothing() {
    Destroyer destroyer = new Destroyer("test");
    PooledAutoFlushContext ctx = new PooledAutoFlushContext(destroyer, new BufferPool(16));
    List<byte[]> sent = new ArrayList<>();
    ctx.onFlushData(sent::add);
    // Destroying the destroyer retires the context, so the later send is dropped rather than
    // queued and nothing is flushed.
    destroyer.destroy(false);
    ctx.sendToRemote(new byte[] {1});
    assertTrue(sent.isEmpty());
    assertTrue(ctx.isEmpty());
  }

  @Test
  void eachFutureGetsItsOwnIdAndIsHandedBackOnce() {
    MetaContextBase ctx = new MetaContextBase();
    FutureRec rec = new FutureRec() {
      @Override
      public void onDone(DataIn dataIn) {
      }

      @Override
      public void onError(DataIn dataIn) {
      }
    };
    int first = ctx.regFuture(rec);
    int second = ctx.regFuture(rec);
    // Ids come from an incrementing counter, so the same rec registered twice still gets two ids.
    assertNotEquals(first, second);
    assertSame(rec, ctx.getFuture(first));
    // getFuture removes the entry, so a second lookup with the same id finds nothing.
    assertNull(ctx.getFuture(first));
  }

  @Test
  void resultCommandCarriesTheRequestIdAndThenTheResult() {
    MetaContextBase ctx = new MetaContextBase();
    ctx.sendResultToRemote(0x0A0B0C0D, new byte[] {9});
    // The bytes are a leading 0, then the id little-endian (0x0A0B0C0D as 0D 0C 0B 0A), then the
    // result bytes.
    assertArrayEquals(new byte[] {0, 0x0D, 0x0C, 0x0B, 0x0A, 9}, ctx.remoteDataToArray());
    assertTrue(ctx.isEmpty());
  }
}
