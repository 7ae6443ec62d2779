// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils;

import io.aether.utils.dataio.DataInOut;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses DataInOut buffers of one starting capacity. A released buffer is cleared and kept.
 */
public class BufferPool {
    private final int bufferSize;
    private final Queue<DataInOut> free = new ConcurrentLinkedQueue<>();

    public BufferPool(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public DataInOut acquire() {
        DataInOut buf = free.poll();
        return buf != null ? buf : new DataInOut(bufferSize);
    }

    public void release(DataInOut buf) {
        buf.clear();
        free.add(buf);
    }
}
