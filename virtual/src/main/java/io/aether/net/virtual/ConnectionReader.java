package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Reads length-prefixed frames from a stream and dispatches them
 * through {@link FastMetaApi#makeLocal(MetaContext, DataInOut)}.
 *
 * <p>Each frame is prefixed with a packed payload length, decoded by
 * {@link PackNumberStreamParser}. Bytes are accumulated in a
 * {@link BufferPool}-backed {@link DataInOut} buffer and every complete frame
 * is dispatched before the next read.
 */
public class ConnectionReader<LT> {
    private final FastMetaApi<LT, ?> localApiMeta;
    private final MetaContext ctx;
    private final InputStream in;
    private final DataInOut buf;
    private final BufferPool bufferPool;

    public ConnectionReader(FastMetaApi<LT, ?> localApiMeta, MetaContext ctx, InputStream in, BufferPool pool) {
        this.localApiMeta = localApiMeta;
        this.ctx = ctx;
        this.in = in;
        this.bufferPool = pool;
        this.buf = pool.acquire();
    }

    /**
     * Reads frames until the supplied guard stops returning {@code true} or the
     * stream ends.
     */
    public void readLoop(BooleanSupplier isActive) throws Exception {
        byte[] tmp = new byte[4096];

        // Parsing state kept across reads
        PackNumberStreamParser parser = new PackNumberStreamParser();
        boolean headerReady = false;
        long payloadSize = 0;
        try {
            while (isActive.getAsBoolean()) {
                int read = in.read(tmp);
                if (read < 0) return;
                buf.write(tmp, 0, read);

                while (true) {
                    if (!headerReady) {
                        while (buf.getSizeForRead() > 0) {
                            int value = buf.readUByte();
                            if (parser.nextByte(value)) {
                                headerReady = true;
                                payloadSize = parser.getPayloadSize();
                                if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE) {
                                    throw new IOException("Invalid frame payload size: " + payloadSize);
                                }
                                break;
                            }
                        }

                        if (!headerReady) break; // Need more bytes to finish header
                    }

                    if (buf.getSizeForRead() < payloadSize) break; // Need more bytes for payload

                    byte[] payload = new byte[(int) payloadSize];
                    buf.read(payload, 0, (int) payloadSize);

                    DataInOut frameBuf = new DataInOut(payload.length);
                    frameBuf.write(payload, 0, payload.length);
                    Log.debug("ConnectionReader: frame received",
                            "payloadSize", payloadSize);
                    localApiMeta.makeLocal(ctx, frameBuf);

                    // Reset for next frame
                    parser.reset();
                    headerReady = false;
                    payloadSize = 0;
                }
                buf.compact();
            }
        } finally {
            // Ensure buffer is returned to pool even on error
            bufferPool.release(buf);
        }
    }
}
