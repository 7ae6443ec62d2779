// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.dataio;

import java.util.Arrays;

/**
 * A DataInOutStatic whose array grows as it is written.
 */
public class DataInOut extends DataInOutStatic {
    public DataInOut() {
        this(64);
    }

    public DataInOut(int capacity) {
        super(new byte[Math.max(capacity, 1)], 0, 0);
    }

    private void ensure(int more) {
        if (writePos + more > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writePos + more));
        }
    }

    @Override
    public int getSizeForWrite() {
        return Integer.MAX_VALUE - writePos;
    }

    @Override
    public void writeByte(int v) {
        ensure(1);
        super.writeByte(v);
    }

    @Override
    public int write(byte[] b, int off, int len) {
        ensure(len);
        return super.write(b, off, len);
    }

    /**
     * The bytes not yet read.
     */
    public byte[] toArray() {
        return Arrays.copyOfRange(data, readPos, writePos);
    }

    public byte[] getData() {
        return data;
    }

    public int getWritePos() {
        return writePos;
    }

    public void clear() {
        readPos = 0;
        writePos = 0;
    }

    /**
     * Moves the unread bytes to the start of the array.
     */
    public void compact() {
        int n = getSizeForRead();
        System.arraycopy(data, readPos, data, 0, n);
        readPos = 0;
        writePos = n;
    }
}
