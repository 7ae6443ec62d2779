/*
 * Adapts a Netty ByteBuf to the DataIO read/write interface. Reads consume from the buffer's
 * reader index and writes append at its writer index. Every multi-byte number is little-endian,
 * and a char travels as a single byte. The frame decoder and the client wrap inbound payloads in
 * it so that deserializers read straight from the buffer.
 */
package io.aether.net.fastMeta.netty;

import io.aether.utils.dataio.DataIO;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.netty.buffer.ByteBuf;

public class ByteBufDataIO implements DataIO {
    /**
     * Not copied, so every read or write moves this buffer's own indices and the caller sees those
     * changes.
     */
    private final ByteBuf buf;

    public ByteBufDataIO(ByteBuf buf) {
        this.buf = buf;
    }

    public int getSizeForRead() {
        return buf.readableBytes();
    }

    @Override
    public int read(byte[] b, int offset, int len) {
        int readable = buf.readableBytes();
        // With nothing left, a request for bytes gets -1 as end of data, while a zero-length
        // request gets 0.
        if (readable == 0) return (len == 0) ? 0 : -1;

        // Partial reads are allowed: with 10 readable bytes and len 16, 10 bytes are copied and 10
        // is returned.
        int readLen = Math.min(len, readable);
        buf.readBytes(b, offset, readLen);
        return readLen;
    }

    @Override
    public int read(int[] b, int offset, int len) {
        // The end is clamped to the array length, and reading stops at whole ints: with 6 readable
        // bytes and len 3, one int is read, 1 is returned and 2 bytes stay readable.
        int endIndex = Math.min(offset + len, b.length);

        for (var i = offset; i < endIndex; i++) {
            if (buf.readableBytes() < 4) return i - offset;
            b[i] = readInt();
        }

        return endIndex - offset;
    }

    @Override
    public void skipBytes(int n) {
        buf.skipBytes(n);
    }

    @Override
    public boolean readBoolean() {
        return buf.readByte() != 0;
    }

    @Override
    public byte readByte() {
        return buf.readByte();
    }

    @Override
    public int readUByte() {
        return buf.readUnsignedByte() & 0xFF;
    }

    @Override
    public DataIO readSubData(int length) {
        // The slice shares memory with this buffer and moves this reader index past length bytes.
        // Its reference count is not raised, so it is valid only as long as the parent buffer is.
        return new ByteBufDataIO(buf.readSlice(length));
    }

    @Override
    public short readShort() {
        return buf.readShortLE();
    }

    @Override
    public int readUShort() {
        return buf.readUnsignedShortLE() & 0xFFFF;
    }

    @Override
    public char readChar() {
        // One byte per char, so only values 0 to 255 round-trip, matching writeChar.
        return (char) readUByte();
    }

    @Override
    public int readInt() {
        return buf.readIntLE();
    }

    @Override
    public long readUInt() {
        return buf.readUnsignedIntLE() & 0xFFFFFFFFL;
    }

    @Override
    public long readLong() {
        return buf.readLongLE();
    }

    @Override
    public float readFloat() {
        return buf.readFloatLE();
    }

    @Override
    public double readDouble() {
        return buf.readDoubleLE();
    }

    @Override
    public int indexOf(int limit, byte val) {
        // The result is an absolute buffer index, not an offset from the reader index, or -1 when
        // val is not within the first limit readable bytes.
        var searchLength = Math.min(limit, buf.readableBytes());
        return buf.indexOf(buf.readerIndex(), buf.readerIndex() + searchLength, val);
    }

    @Override
    public int write(byte[] b, int off, int len) {
        // Writes what fits up to the buffer's maximum capacity, growing it as needed, so callers
        // must check the returned count.
        var writeLen = Math.min(len, buf.maxWritableBytes());
        buf.writeBytes(b, off, writeLen);
        return writeLen;
    }

    @Override
    public int write(int[] b, int off, int len) {
        var endIndex = Math.min(off + len, b.length);

        for (var i = off; i < endIndex; i++) {
            // Unlike write(byte[]), this checks the currently writable bytes without growth, and
            // it stops before an int that would not fit.
            if (buf.writableBytes() < 4) return i - off;
            writeInt(b[i]);
        }

        return endIndex - off;
    }

    @Override
    public void writeBoolean(boolean v) {
        buf.writeByte(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) {
        buf.writeByte(v);
    }

    @Override
    public void writeShort(short v) {
        buf.writeShortLE(v);
    }

    @Override
    public void writeShort(int v) {
        buf.writeShortLE(v);
    }

    @Override
    public void writeChar(char v) {
        writeByte((byte) v);
    }

    @Override
    public void writeInt(int v) {
        // Little-endian: writeInt(1) produces the bytes 01 00 00 00.
        buf.writeIntLE(v);
    }

    @Override
    public void writeLong(long v) {
        buf.writeLongLE(v);
    }

    @Override
    public void writeFloat(float v) {
        buf.writeFloatLE(v);
    }

    @Override
    public void writeDouble(double v) {
        buf.writeDoubleLE(v);
    }

    @Override
    public boolean isWritable() {
        return buf.isWritable();
    }

    @Override
    public int getSizeForWrite() {
        return buf.writableBytes();
    }

    @Override
    public void write(DataInOut data) {
        // Advances the source's read position by the count actually written, so bytes that did not
        // fit stay readable there.
        data.readPos += write(data.data, data.readPos, data.getSizeForRead());
    }

    @Override
    public void write(DataInOutStatic data) {
        data.readPos += write(data.data, data.readPos, data.getSizeForRead());
    }

    @Override
    public void write(DataIn data) {
        if (data instanceof ByteBufDataIO bbdio) {
            // Copies every readable byte of the other buffer and moves that buffer's reader index
            // up to its writer index.
            buf.writeBytes(bbdio.buf);
        } else {
            DataIO.super.write(data);
        }
    }
}
