// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.dataio;

/**
 * A fixed array read from readPos up to writePos and written from writePos up to its end.
 */
public class DataInOutStatic implements DataIO {
    public byte[] data;
    public int readPos;
    public int writePos;

    public DataInOutStatic(byte[] data) {
        this(data, 0, data.length);
    }

    public DataInOutStatic(byte[] data, int offset, int length) {
        this.data = data;
        this.readPos = offset;
        this.writePos = offset + length;
    }

    @Override
    public int getSizeForRead() {
        return writePos - readPos;
    }

    @Override
    public int readUByte() {
        if (readPos >= writePos) throw new IndexOutOfBoundsException("Read past the end: " + readPos);
        return data[readPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int offset, int len) {
        if (len == 0) return 0;
        int n = Math.min(len, getSizeForRead());
        if (n == 0) return -1;
        System.arraycopy(data, readPos, b, offset, n);
        readPos += n;
        return n;
    }

    @Override
    public int indexOf(int limit, byte val) {
        int end = Math.min(writePos, readPos + limit);
        for (int i = readPos; i < end; i++) {
            if (data[i] == val) return i;
        }
        return -1;
    }

    @Override
    public int getSizeForWrite() {
        return data.length - writePos;
    }

    @Override
    public void writeByte(int v) {
        if (writePos >= data.length) throw new IndexOutOfBoundsException("Write past the end: " + writePos);
        data[writePos++] = (byte) v;
    }

    @Override
    public int write(byte[] b, int off, int len) {
        int n = Math.min(len, getSizeForWrite());
        System.arraycopy(b, off, data, writePos, n);
        writePos += n;
        return n;
    }
}
