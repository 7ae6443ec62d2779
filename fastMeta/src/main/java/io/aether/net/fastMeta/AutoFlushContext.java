package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;

/**
 * A context whose queued data goes out by itself: each send, and each time the peer becomes
 * writable, flushes the queue to the receiver given to onFlushData.
 */
public class AutoFlushContext extends MetaContextBase {
  private volatile AConsumer<byte[]> flushReceiver;

  public void onFlushData(AConsumer<byte[]> receiver) {
    flushReceiver = receiver;
  }

  public boolean isActive() {
    return !retired;
  }

  @Override
  public void sendToRemote(byte[] data) {
    super.sendToRemote(data);
    if (isActive()) flush();
  }

  @Override
  public void fireWritable(boolean writable) {
    if (writable) flush();
  }

  @Override
  public void flush(AFuture sendFuture) {
    flush();
    sendFuture.tryDone();
  }

  /**
   * Hands what is queued to the receiver. Without a receiver the data stays queued.
   */
  public synchronized void flush() {
    AConsumer<byte[]> receiver = flushReceiver;
    if (receiver == null || isEmpty()) return;
    receiver.accept(remoteDataToArray());
  }
}
