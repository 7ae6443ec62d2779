/*
 * Pins down the pack number encoding: its 1-, 2-, 4- and 8-byte forms at the edges between them,
 * exact bytes for sample values, the upper limit, and a read from a buffer that is cut short.
 */
package io.aether.net.fastMeta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

class PackNumberTest {
  private static byte[] pack(long v) {
    DataInOut out = new DataInOut();
    SerializerPackNumber.INSTANCE.put(out, v);
    return out.toArray();
  }

  @Test
  void everyLengthRoundTripsAtItsBoundariesAndCalcSizeMatches() {
    // Each group of three straddles the start of a longer form; for example, 250 takes 1 byte and
    // 251 takes 2. The last value is the largest that packs at all.
    long[] values = {0, 1, 250, 251, 252, 1514, 1515, 1516, 1049834, 1049835, 1049836, 1099512677610L};
    int[] sizes = {1, 1, 1, 2, 2, 2, 4, 4, 4, 8, 8, 8};
    for (int i = 0; i < values.length; i++) {
      byte[] bytes = pack(values[i]);
      assertEquals(sizes[i], bytes.length, "size of " + values[i]);
      assertEquals(bytes.length, SerializerPackNumber.INSTANCE.calcSize(values[i]));
      DataInOutStatic in = new DataInOutStatic(bytes);
      assertEquals(values[i], DeserializerPackNumber.INSTANCE.put(in).longValue());
      assertEquals(0, in.getSizeForRead());
    }
    // One past the largest packable value is refused by both calcSize and put.
    assertThrows(IllegalStateException.class, () -> SerializerPackNumber.INSTANCE.calcSize(1099512677611L));
    assertThrows(IllegalStateException.class, () -> pack(1099512677611L));
  }

  @Test
  void exactBytes() {
    assertArrayEquals(new byte[] {(byte) 250}, pack(250));
    // 300 is written as 251 followed by 300 - 251 = 49.
    assertArrayEquals(new byte[] {(byte) 251, 49}, pack(300));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 239}, pack(1514));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 240, 0, 0}, pack(1515));
    // After the 255, 240 prefix, the offset from 1515 is written little-endian, so 0x0201 gives 1,
    // 2.
    assertArrayEquals(new byte[] {(byte) 255, (byte) 240, 1, 2}, pack(1515 + 0x0201));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 0, (byte) 255, 4, 3, 2, 1}, pack(1049835 + 0x01020304));
  }

  @Test
  void truncatedPrefixThrowsIndexOutOfBounds() {
    // 70000 lies in the 4-byte range, so a 3-byte view ends before the value does.
    byte[] bytes = pack(70000);
    assertThrows(IndexOutOfBoundsException.class,
        () -> DeserializerPackNumber.INSTANCE.put(new DataInOutStatic(bytes, 0, 3)));
  }
}
