/*
 * Decodes an unsigned variable-length number from a DataIn, consuming one, two, four or eight
 * bytes depending on how large the value is.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public class DeserializerPackNumber {

    public static final DeserializerPackNumber INSTANCE = new DeserializerPackNumber();

    private static final int u8 = 251;
    private static final int pow8_mask = 255;
    private static final int pow8_shift = 8;
    private static final int pow8 = 256;
    private static final int k8ReservedFor16 = 16;
    private static final int k16ReservedFor32 = 256;
    private static final long pow32 = 4294967296L;
    private static final int u16 = 1515;
    private static final long u32 = 1049835L;
    private static final long u64 = 1099512677611L;
    private static final int pow16_mask = 65535;
    private static final int pow16_shift = 16;
    private static final int pow16 = 65536;
    private static final int pow32_shift = 32;
    private static final long pow32_mask = -1L;

    /**
     * Reads a number encoded by SerializerPackNumber.
     */
    public Number put(DataIn in) {
        long value = in.readUByte();
        // A leading byte below 251 is the whole value, so small numbers cost a single byte.
        if (value < u8) {
            return value;
        }
        int nextByte = in.readUByte();
        // The leading byte's excess over 251 becomes the high part: bytes 252, 10 give
        // ((252-251)<<8)+251+10 = 517, which is below 1515 and is returned.
        value = ((value - u8) << pow8_shift) + u8 + nextByte;
        if (value < u16) {
            return value;
        }

        int nextShort = Short.toUnsignedInt(in.readShort());
        // Same step widened to a two-byte unsigned tail, shifting the excess over 1515 left by 16.
        value = ((value - u16) << pow16_shift) + u16 + nextShort;
        if (value < u32) {
            return value;
        }

        long nextInt = Integer.toUnsignedLong(in.readInt());
        // Last widening step with a four-byte unsigned tail, for eight bytes consumed in total.
        value = ((value - u32) << pow32_shift) + u32 + nextInt;
        if (value < u64) {
            return value;
        }

        // A value at or above u64 is rejected only after all eight bytes have been read.
        throw new IllegalStateException();
    }
}
