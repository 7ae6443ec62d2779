/*
 * Defines the wire codecs: each constant is a FastMetaType that writes a value to a DataOut and
 * reads it back from a DataIn in the same order. Primitives, Date and request ids use fixed-width
 * DataOut and DataIn calls, while strings, URIs and every array start with a length encoded by
 * SerializerPackNumber and decoded by DeserializerPackNumber. Composite codecs reuse simpler ones:
 * the UUID array calls META_UUID for each element, and the long set goes through META_ARRAY_LONG.
 * The codecs only pass the FastFutureContext along and never read it, which is why
 * FastFutureContext.sendResultToRemote can supply STUB.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.flow.Flow;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"TypeName", "MethodCount"})
public interface FastMeta {
  // The fixed-width codecs from here through META_DOUBLE map one-to-one onto the matching DataOut
  // write and DataIn read calls, so the byte layout is whatever DataOut defines for that
  // primitive.
  FastMetaType<Boolean> META_BOOLEAN = new FastMetaType<Boolean>() {
    @Override
    public void serialize(FastFutureContext ctx, Boolean obj, DataOut out) {
      out.writeBoolean(obj);
    }

    @Override
    public Boolean deserialize(FastFutureContext ctx, DataIn in) {
      return in.readBoolean();
    }
  };

  FastMetaType<Byte> META_BYTE = new FastMetaType<Byte>() {
    @Override
    public void serialize(FastFutureContext ctx, Byte obj, DataOut out) {
      out.writeByte(obj);
    }

    @Override
    public Byte deserialize(FastFutureContext ctx, DataIn in) {
      return in.readByte();
    }
  };

  FastMetaType<Short> META_SHORT = new FastMetaType<Short>() {
    @Override
    public void serialize(FastFutureContext ctx, Short obj, DataOut out) {
      out.writeShort(obj);
    }

    @Override
    public Short deserialize(FastFutureContext ctx, DataIn in) {
      return in.readShort();
    }
  };

  FastMetaType<Integer> META_INT = new FastMetaType<Integer>() {
    @Override
    public void serialize(FastFutureContext ctx, Integer obj, DataOut out) {
      out.writeInt(obj);
    }

    @Override
    public Integer deserialize(FastFutureContext ctx, DataIn in) {
      return in.readInt();
    }
  };

  FastMetaType<Long> META_LONG = new FastMetaType<Long>() {
    @Override
    public void serialize(FastFutureContext ctx, Long obj, DataOut out) {
      out.writeLong(obj);
    }

    @Override
    public Long deserialize(FastFutureContext ctx, DataIn in) {
      return in.readLong();
    }
  };

  FastMetaType<Float> META_FLOAT = new FastMetaType<Float>() {
    @Override
    public void serialize(FastFutureContext ctx, Float obj, DataOut out) {
      out.writeFloat(obj);
    }

    @Override
    public Float deserialize(FastFutureContext ctx, DataIn in) {
      return in.readFloat();
    }
  };

  FastMetaType<Double> META_DOUBLE = new FastMetaType<Double>() {
    @Override
    public void serialize(FastFutureContext ctx, Double obj, DataOut out) {
      out.writeDouble(obj);
    }

    @Override
    public Double deserialize(FastFutureContext ctx, DataIn in) {
      return in.readDouble();
    }
  };

  // Stores only the millisecond count from getTime as a long, so the decoder always returns a
  // plain Date; a null Date throws on getTime.
  FastMetaType<Date> META_DATE = new FastMetaType<Date>() {
    @Override
    public void serialize(FastFutureContext ctx, Date obj, DataOut out) {
      out.writeLong(obj.getTime());
    }

    @Override
    public Date deserialize(FastFutureContext ctx, DataIn in) {
      return new Date(in.readLong());
    }
  };

  // Variable-length long: values below 251 decode from one byte and larger ones from more, and the
  // decoder throws IllegalStateException at its upper limit.
  FastMetaType<Long> META_PACK = new FastMetaType<Long>() {
    @Override
    public void serialize(FastFutureContext ctx, Long obj, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, obj);
    }

    @Override
    public Long deserialize(FastFutureContext ctx, DataIn in) {
      // put returns the decoded long boxed as a Number, so longValue loses nothing.
      return DeserializerPackNumber.INSTANCE.put(in).longValue();
    }
  };

  FastMetaType<String> META_STRING = new FastMetaType<String>() {
    @Override
    public void serialize(FastFutureContext ctx, String obj, DataOut out) {
      // The prefix is the UTF-8 byte count, not the char count: "héllo" has 5 chars but 6 bytes,
      // so 6 is written before the bytes.
      final byte[] bytes = obj.getBytes(StandardCharsets.UTF_8);
      SerializerPackNumber.INSTANCE.put(out, bytes.length);
      out.write(bytes);
    }

    @Override
    public String deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      // Checked before allocating because the decoder yields a long while the array size must be
      // an int; each length-prefixed decoder below repeats this guard.
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final byte[] bytes = new byte[len];
      in.read(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    }
  };

  FastMetaType<UUID> META_UUID = new FastMetaType<UUID>() {
    @Override
    public void serialize(FastFutureContext ctx, UUID obj, DataOut out) {
      // Writes 16 bytes, highest byte of msb first, then lsb the same way; msb 0x0102030405060708
      // starts the output with 01 02 03 04 05 06 07 08.
      final long msb = obj.getMostSignificantBits(), lsb = obj.getLeastSignificantBits();
      out.writeByte((byte) (msb >>> 56));
      out.writeByte((byte) (msb >>> 48));
      out.writeByte((byte) (msb >>> 40));
      out.writeByte((byte) (msb >>> 32));
      out.writeByte((byte) (msb >>> 24));
      out.writeByte((byte) (msb >>> 16));
      out.writeByte((byte) (msb >>> 8));
      out.writeByte((byte) (msb));
      out.writeByte((byte) (lsb >>> 56));
      out.writeByte((byte) (lsb >>> 48));
      out.writeByte((byte) (lsb >>> 40));
      out.writeByte((byte) (lsb >>> 32));
      out.writeByte((byte) (lsb >>> 24));
      out.writeByte((byte) (lsb >>> 16));
      out.writeByte((byte) (lsb >>> 8));
      out.writeByte((byte) (lsb));
    }

    @Override
    public UUID deserialize(FastFutureContext ctx, DataIn in) {
      // The first byte needs no 0xff mask because the shift by 56 pushes its sign extension out of
      // the long; every later byte is masked, so a byte 0x80 read as -128 adds 128 instead of
      // setting all higher bits.
      final long msb = (((long) in.readByte()) << 56) //
          | (((((long) in.readByte()) & 0xff)) << 48) | (((((long) in.readByte()) & 0xff)) << 40)//
          | (((((long) in.readByte()) & 0xff)) << 32) | (((((long) in.readByte()) & 0xff)) << 24)//
          | (((((long) in.readByte()) & 0xff)) << 16) | (((((long) in.readByte()) & 0xff)) << 8) | (((((long) in.readByte())
              & 0xff)));
      final long lsb = (((long) in.readByte()) << 56) //
          | (((((long) in.readByte()) & 0xff)) << 48) | (((((long) in.readByte()) & 0xff)) << 40)//
          | (((((long) in.readByte()) & 0xff)) << 32) | (((((long) in.readByte()) & 0xff)) << 24)//
          | (((((long) in.readByte()) & 0xff)) << 16) | (((((long) in.readByte()) & 0xff)) << 8) | (((((long) in.readByte())
              & 0xff)));
      return new UUID(msb, lsb);
    }
  };

  FastMetaType<URI> META_URI = new FastMetaType<URI>() {
    @Override
    public void serialize(FastFutureContext ctx, URI obj, DataOut out) {
      // Laid out exactly like META_STRING, using toString(), so the decoder can rebuild it with
      // new URI.
      final byte[] bytes = obj.toString().getBytes(StandardCharsets.UTF_8);
      SerializerPackNumber.INSTANCE.put(out, bytes.length);
      out.write(bytes);
    }

    @Override
    public URI deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final byte[] bytes = new byte[len];
      in.read(bytes);
      final String uriString = new String(bytes, StandardCharsets.UTF_8);
      // The checked URISyntaxException is wrapped in a RuntimeException that keeps the offending
      // text and the cause.
      try {
        return new URI(uriString);
      } catch (URISyntaxException e) {
        throw new RuntimeException("Failed to deserialize URI: " + uriString, e);
      }
    }
  };
  // Packed length followed by the raw bytes; an empty array is only the length 0, which decodes
  // from a single byte.
  FastMetaType<byte[]> META_ARRAY_BYTE = new FastMetaType<byte[]>() {
    @Override
    public void serialize(FastFutureContext ctx, byte[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      out.write(array);
    }

    @Override
    public byte[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final byte[] array = new byte[len];
      in.read(array);
      return array;
    }
  };

  // Boolean, short, int and long arrays share one layout: packed element count, then each element
  // through the fixed-width write for its primitive; the reader allocates the array from that
  // count before reading the elements.
  FastMetaType<boolean[]> META_ARRAY_BOOLEAN = new FastMetaType<boolean[]>() {
    @Override
    public void serialize(FastFutureContext ctx, boolean[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final boolean item : array) {
        out.writeBoolean(item);
      }
    }

    @Override
    public boolean[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final boolean[] array = new boolean[len];
      for (int i = 0; i < len; i++) {
        array[i] = in.readBoolean();
      }
      return array;
    }
  };

  FastMetaType<short[]> META_ARRAY_SHORT = new FastMetaType<short[]>() {
    @Override
    public void serialize(FastFutureContext ctx, short[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final short item : array) {
        out.writeShort(item);
      }
    }

    @Override
    public short[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final short[] array = new short[len];
      for (int i = 0; i < len; i++) {
        array[i] = in.readShort();
      }
      return array;
    }
  };

  FastMetaType<int[]> META_ARRAY_INT = new FastMetaType<int[]>() {
    @Override
    public void serialize(FastFutureContext ctx, int[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final int item : array) {
        out.writeInt(item);
      }
    }

    @Override
    public int[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final int[] array = new int[len];
      for (int i = 0; i < len; i++) {
        array[i] = in.readInt();
      }
      return array;
    }
  };

  FastMetaType<long[]> META_ARRAY_LONG = new FastMetaType<long[]>() {
    @Override
    public void serialize(FastFutureContext ctx, long[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final long item : array) {
        out.writeLong(item);
      }
    }

    @Override
    public long[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final long[] array = new long[len];
      for (int i = 0; i < len; i++) {
        array[i] = in.readLong();
      }
      return array;
    }
  };

  // Sent as a long array in the set's iteration order and rebuilt as a fastutil LongOpenHashSet,
  // so the receiver gets a hash set whose order may differ; null elements cannot be carried by the
  // long array.
  FastMetaType<Set<Long>> META_SET_LONG = new FastMetaType<Set<Long>>() {
    @Override
    public void serialize(FastFutureContext ctx, Set<Long> set, DataOut out) {
      META_ARRAY_LONG.serialize(ctx, Flow.flow(set).mapToLong(Long::longValue).toArray(), out);
    }

    @Override
    public Set<Long> deserialize(FastFutureContext ctx, DataIn in) {
      // Repeated values in the array collapse in the hash set, so the result can be smaller than
      // the count on the wire.
      final long[] array = META_ARRAY_LONG.deserialize(ctx, in);
      return new LongOpenHashSet(array);
    }
  };

  // Packed count followed by 16 bytes per UUID from META_UUID; three UUIDs take the one-byte count
  // plus 48 bytes.
  FastMetaType<UUID[]> META_ARRAY_UUID = new FastMetaType<UUID[]>() {

    @Override
    public void serialize(FastFutureContext ctx, UUID[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final UUID item : array) {
        // A null element fails inside META_UUID.serialize on getMostSignificantBits.
        META_UUID.serialize(ctx, item, out);
      }
    }

    @Override
    public UUID[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final UUID[] array = new UUID[len];
      for (int i = 0; i < len; i++) {
        array[i] = META_UUID.deserialize(ctx, in);
      }
      return array;
    }
  };

  // Packed count, then each URI with its own packed length and UTF-8 text, so the elements vary in
  // size and must be read in order.
  FastMetaType<URI[]> META_ARRAY_URI = new FastMetaType<URI[]>() {

    @Override
    public void serialize(FastFutureContext ctx, URI[] array, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, array.length);
      for (final URI item : array) {
        META_URI.serialize(ctx, item, out);
      }
    }

    @Override
    public URI[] deserialize(FastFutureContext ctx, DataIn in) {
      final long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
      if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
        throw new IllegalStateException("Invalid length: " + rawLen);
      }
      final int len = (int) rawLen;
      final URI[] array = new URI[len];
      for (int i = 0; i < len; i++) {
        array[i] = META_URI.deserialize(ctx, in);
      }
      return array;
    }
  };

  // Request ids use a fixed four-byte int rather than the packed form, so any int, negatives
  // included, round-trips, and in a reply the id sits right after the one-byte command.
  FastMetaType<Integer> META_REQUEST_ID = new FastMetaType<Integer>() {

    @Override
    public void serialize(FastFutureContext ctx, Integer requestId, DataOut out) {
      out.writeInt(requestId);
    }

    @Override
    public Integer deserialize(FastFutureContext ctx, DataIn in) {
      return in.readInt();
    }
  };

  // One byte on the wire, read back through readUByte, so command numbers 0 to 255 round-trip;
  // sendResultToRemote writes command 0 followed by the request id.
  FastMetaType<Integer> META_COMMAND = new FastMetaType<Integer>() {
    @Override
    public void serialize(FastFutureContext ctx, Integer command, DataOut out) {
      out.writeByte(command);
    }

    @Override
    public Integer deserialize(FastFutureContext ctx, DataIn in) {
      return in.readUByte();
    }
  };
}
