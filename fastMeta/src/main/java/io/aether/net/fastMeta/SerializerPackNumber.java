/*
 * Writes non-negative longs in a compact variable-length form of 1, 2, 4 or 8 bytes. The range
 * boundaries u8, u16, u32 and u64 choose the form. calcSize gives the length that put will write
 * for the same value.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;

public class SerializerPackNumber{
    public static final SerializerPackNumber INSTANCE=new SerializerPackNumber();

    static final long u8 = 251;
    static final long pow8_mask = 0xff;
    static final long pow8_shift = 8;
    static final long pow8 = (1L<<pow8_shift);

    static final long k8ReservedFor16 = 16;
    static final long k16ReservedFor32 = 256;
    static final long pow32 = (1L<<32);

    static final long u16 = 1515L;
    static final long u32 = 1049835L;
    static final long u64 = 1099512677611L;

    static final long pow16_mask = 0xffff;
    static final long pow16_shift = 16L;
    static final long pow16 = (1L<<pow16_shift);

    static final long pow32_shift = 32L;
    static final long pow32_mask=0xffffffffL;


    /**
     * Sizes match put: the 4-byte form is marker 255, a byte and a short, and the 8-byte form is
     * two 255 markers, a short and an int. Any negative value is below u8 and so counts as 1.
     */
    public int calcSize(long v) {
    	if(v < u8)	return 1;
    	if(v < u16)	return 2;
    	if(v < u32)	return 4;
    	if(v < u64)	return 8;
    	throw new IllegalStateException();
    }
    
    /**
     * Goes through longValue, so a fractional Number loses its fraction before encoding.
     */
    public void put(DataOut out,Number value) {
    	long v=value.longValue();
    	put(out,v);
    }
    public void put(DataOut out,int value) {
    	put(out,(long)value);
    }
	// Variable-length encoding: 1, 2, 4 or 8 bytes depending on the value range. Values from u64
	// up have no form and throw, as in calcSize.
	public void put(DataOut out,long v) {
		if(v < u8) {
			out.writeByte((byte)v);
		}else if(v < u16) {
			// Example: 300 gives 300-251=49, so the bytes are 251 and 49.
			out.writeByte((int)(u8+(((v-u8)>>pow8_shift)&pow8_mask)));
			out.writeByte((int)((v-u8)&pow8_mask));
		}else if(v < u32) {
			// A leading 255 marks the wider forms, and a second 255 marks the 8-byte form.
			out.writeByte((255));
			out.writeByte((int)(((v-u16)>>pow16_shift)-u8+u16));
			out.writeShort((short)((v-u16)&pow16_mask));
		}else if(v < u64){
			out.writeByte((255));
			out.writeByte((255));
			out.writeShort((short)(((v-u32)>>pow32_shift)-u16+u32));
			out.writeInt((int)((v-u32)&pow32_mask));
		}else{
			throw new IllegalStateException();
		}
	}
}
