package io.aether.net.fastMeta;

import io.aether.utils.AString;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers what is sent to the peer until a transport takes it, and keeps the futures that wait for
 * the peer's results.
 */
public class MetaContextBase implements MetaContext {
  public Object localApi;
  protected DataInOut buffer = new DataInOut();
  protected volatile boolean retired;
  private final AtomicInteger requestIds = new AtomicInteger();
  private final Map<Integer, FutureRec> futures = new ConcurrentHashMap<>();

  @Override
  public Object getLocalApi() {
    return localApi;
  }

  @Override
  public void fireWritable(boolean writable) {
    // No one to tell here: subclasses that send by themselves act on it.
  }

  @Override
  public void sendToRemote(byte[] data) {
    synchronized (this) {
      if (retired) return;
      buffer.write(data);
    }
  }

  @Override
  public int regFuture(FutureRec worker) {
    int id = requestIds.incrementAndGet();
    futures.put(id, worker);
    return id;
  }

  /**
   * Hands the future back once; null for an unknown or already answered id.
   */
  @Override
  public FutureRec getFuture(int requestId) {
    return futures.remove(requestId);
  }

  /**
   * Where a transport hooks its send.
   */
  @Override
  public void flush(AFuture sendFuture) {
    sendFuture.tryDone();
  }

  @Override
  public synchronized void remoteDataToArray(DataOut out) {
    out.write(buffer);
    buffer.clear();
  }

  @Override
  public synchronized boolean isEmpty() {
    return buffer.getSizeForRead() == 0;
  }

  @Override
  public synchronized int size() {
    return buffer.getSizeForRead();
  }

  /**
   * The context is no longer used: nothing more is written and what is queued is dropped.
   */
  public void retire() {
    retired = true;
    fireWritable(false);
    synchronized (this) {
      buffer.clear();
    }
  }

  public AString toAString(AString sb) {
    return sb.add(getClass().getSimpleName()).add("(queued ").add(size()).add(")");
  }

  @Override
  public String toString() {
    return toAString(new AString()).toString();
  }
}
