package io.aether.net.virtual;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;

/**
 * Decodes a pack-number frame length one byte at a time, as DeserializerPackNumber reads it.
 */
class PackNumberStreamParser {
    private final DataInOut bytes = new DataInOut(8);
    private long payloadSize = -1;

    /**
     * Takes the next byte of the length; true once the length is complete.
     */
    boolean nextByte(int value) {
        bytes.writeByte(value);
        try {
            payloadSize = DeserializerPackNumber.INSTANCE.put(new DataInOutStatic(bytes.getData(), 0, bytes.getWritePos())).longValue();
            return true;
        } catch (IndexOutOfBoundsException incomplete) {
            return false;
        }
    }

    long getPayloadSize() {
        return payloadSize;
    }

    void reset() {
        bytes.clear();
        payloadSize = -1;
    }
}
