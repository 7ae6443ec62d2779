// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.dataio;

/**
 * Reads bytes; every multi-byte value is little-endian. Reading past the end throws
 * IndexOutOfBoundsException.
 */
public interface DataIn {
    int getSizeForRead();

    int readUByte();

    /**
     * Reads up to len bytes and returns how many were read, or -1 at the end of the data.
     */
    int read(byte[] b, int offset, int len);

    int indexOf(int limit, byte val);

    default int read(byte[] b) {
        return read(b, 0, b.length);
    }

    default int read(int[] b, int offset, int len) {
        int end = Math.min(offset + len, b.length);
        for (int i = offset; i < end; i++) {
            if (getSizeForRead() < 4) return i - offset;
            b[i] = readInt();
        }
        return end - offset;
    }

    default void skipBytes(int n) {
        for (int i = 0; i < n; i++) readUByte();
    }

    default DataIn readSubData(int length) {
        if (getSizeForRead() < length) throw new IndexOutOfBoundsException(length);
        byte[] b = new byte[length];
        read(b, 0, length);
        return new DataInOutStatic(b);
    }

    default boolean readBoolean() {
        return readUByte() != 0;
    }

    default byte readByte() {
        return (byte) readUByte();
    }

    default int readUShort() {
        return readUByte() | readUByte() << 8;
    }

    default short readShort() {
        return (short) readUShort();
    }

    default char readChar() {
        return (char) readUByte();
    }

    default int readInt() {
        return readUShort() | readUShort() << 16;
    }

    default long readUInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    default long readLong() {
        return readUInt() | (long) readInt() << 32;
    }

    default float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    default double readDouble() {
        return Double.longBitsToDouble(readLong());
    }
}
