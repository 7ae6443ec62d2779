/*
 * Checks FastMeta's built-in types by writing each value into one buffer with the stub context and
 * reading it back from that same buffer. It covers scalars, strings, UUIDs, URIs, pack numbers and
 * a set. It then covers primitive and object arrays, including an empty one, and finally the byte
 * order of ints.
 */
package io.aether.net.fastMeta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.aether.utils.dataio.DataInOut;
import java.net.URI;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FastMetaTypesTest {
  /**
   * Also fails if deserialize leaves any bytes unread, which catches a writer and a reader that
   * disagree on length.
   */
  private static <T> T roundTrip(FastMetaType<T> type, T value) {
    DataInOut buf = new DataInOut();
    type.serialize(FastFutureContext.STUB, value, buf);
    T read = type.deserialize(FastFutureContext.STUB, buf);
    assertEquals(0, buf.getSizeForRead(), "all bytes read back");
    return read;
  }

  @Test
  void valuesRoundTrip() {
    // Cyrillic letters and a symbol outside Latin-1 check that multi-byte characters survive the
    // round trip.
    assertEquals("Привет, мир ✓", roundTrip(FastMeta.META_STRING, "Привет, мир ✓"));
    // A 300-character string of one non-ASCII letter checks a much longer encoded length than the
    // first string.
    String longText = "é".repeat(300);
    assertEquals(longText, roundTrip(FastMeta.META_STRING, longText));
    UUID id = UUID.fromString("f0e1d2c3-b4a5-9687-7869-5a4b3c2d1e0f");
    assertEquals(id, roundTrip(FastMeta.META_UUID, id));
    URI uri = URI.create("wss://127.0.0.1:8443/path?q=ü");
    assertEquals(uri, roundTrip(FastMeta.META_URI, uri));
    // Values beyond int range and near the double limit check that the full width is kept.
    assertEquals(-5_000_000_000L, roundTrip(FastMeta.META_LONG, -5_000_000_000L));
    assertEquals(1.5e300, roundTrip(FastMeta.META_DOUBLE, 1.5e300));
    assertEquals(70000L, roundTrip(FastMeta.META_PACK, 70000L));
    // Long.MAX_VALUE and a negative element make sure no element is narrowed.
    assertEquals(Set.of(1L, -2L, Long.MAX_VALUE), roundTrip(FastMeta.META_SET_LONG, Set.of(1L, -2L, Long.MAX_VALUE)));
  }

  @Test
  void arraysRoundTrip() {
    assertArrayEquals(new byte[] {1, -1, 0}, roundTrip(FastMeta.META_ARRAY_BYTE, new byte[] {1, -1, 0}));
    assertArrayEquals(new boolean[] {true, false}, roundTrip(FastMeta.META_ARRAY_BOOLEAN, new boolean[] {true, false}));
    assertArrayEquals(new short[] {-300, 300}, roundTrip(FastMeta.META_ARRAY_SHORT, new short[] {-300, 300}));
    assertArrayEquals(new int[] {Integer.MIN_VALUE, 7}, roundTrip(FastMeta.META_ARRAY_INT, new int[] {Integer.MIN_VALUE, 7}));
    assertArrayEquals(new long[] {Long.MIN_VALUE, 1}, roundTrip(FastMeta.META_ARRAY_LONG, new long[] {Long.MIN_VALUE, 1}));
    UUID[] ids = {UUID.randomUUID(), UUID.randomUUID()};
    assertArrayEquals(ids, roundTrip(FastMeta.META_ARRAY_UUID, ids));
    URI[] uris = {URI.create("tcp://127.0.0.1:1"), URI.create("udp://127.0.0.1:2")};
    assertArrayEquals(uris, roundTrip(FastMeta.META_ARRAY_URI, uris));
    // An empty array must also come back whole, with nothing left unread.
    assertArrayEquals(new int[0], roundTrip(FastMeta.META_ARRAY_INT, new int[0]));
  }

  @Test
  void multiByteValuesAreLittleEndian() {
    DataInOut buf = new DataInOut();
    FastMeta.META_INT.serialize(FastFutureContext.STUB, 0x01020304, buf);
    // 0x01020304 must come out as 04 03 02 01, least significant byte first.
    assertArrayEquals(new byte[] {4, 3, 2, 1}, buf.toArray());
  }
}
