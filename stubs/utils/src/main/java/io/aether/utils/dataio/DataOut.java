// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.dataio;

/**
 * Writes bytes; every multi-byte value is little-endian.
 */
public interface DataOut {
    void writeByte(int v);

    /**
     * Writes what fits of len bytes and returns how many were written.
     */
    int write(byte[] b, int off, int len);

    int getSizeForWrite();

    default void write(byte[] b) {
        write(b, 0, b.length);
    }

    default int write(int[] b, int off, int len) {
        int end = Math.min(off + len, b.length);
        for (int i = off; i < end; i++) {
            if (getSizeForWrite() < 4) return i - off;
            writeInt(b[i]);
        }
        return end - off;
    }

    default boolean isWritable() {
        return getSizeForWrite() > 0;
    }

    default void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    default void writeShort(int v) {
        writeByte(v);
        writeByte(v >> 8);
    }

    default void writeShort(short v) {
        writeShort((int) v);
    }

    default void writeChar(char v) {
        writeByte(v);
    }

    default void writeInt(int v) {
        writeShort(v);
        writeShort(v >> 16);
    }

    default void writeLong(long v) {
        writeInt((int) v);
        writeInt((int) (v >> 32));
    }

    default void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    default void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes everything readable in data and leaves it read.
     */
    default void write(DataIn data) {
        byte[] b = new byte[data.getSizeForRead()];
        data.read(b);
        write(b);
    }

    default void write(DataInOut data) {
        write((DataIn) data);
    }

    default void write(DataInOutStatic data) {
        write((DataIn) data);
    }
}
