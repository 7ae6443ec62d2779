/*
 * Dispatches each chunk returned by one stream read as a single complete payload, with no length
 * prefix, until the guard turns false or the stream reports end. With a datagram-backed stream
 * such as UdpTransport's, one read into this 64 KiB buffer returns one whole datagram, so each
 * dispatched frame matches one datagram.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.dataio.DataInOut;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Handles 1:1 datagram mapping: each datagram read from the stream is
 * dispatched as one complete payload.
 */
public class ConnectionReaderUdp<LT> {
    private final FastMetaApi<LT, ?> localApiMeta;
    private final MetaContext ctx;
    private final InputStream in;

    public ConnectionReaderUdp(FastMetaApi<LT, ?> localApiMeta, MetaContext ctx, InputStream in, BufferPool pool) {
        this.localApiMeta = localApiMeta;
        this.ctx = ctx;
        this.in = in;
    }

    public void readLoop(BooleanSupplier isActive) throws Exception {
        byte[] tmp = new byte[65536]; // Large enough for any UDP datagram
        while (isActive.getAsBoolean()) {
            int read = in.read(tmp);
            if (read < 0) break;
            
            DataInOut frameBuf = new DataInOut(read);
            frameBuf.write(tmp, 0, read);
            Log.debug("ConnectionReaderUdp: datagram received",
                    "payloadSize", read);
            localApiMeta.makeLocal(ctx, frameBuf);
        }
    }
}
