/*
 * Splits an inbound byte stream into frames, each a packed-number length prefix followed by that
 * many payload bytes, and passes each payload on without its prefix.
 */
package io.aether.net.fastMeta.netty;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

class FastMetaFrameDecoder extends ByteToMessageDecoder {
    private static final int MAX_FRAME_SIZE = 50 * 1024 * 1024; // 50mb

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Marked so that an incomplete prefix or body can be rewound and retried when more bytes
        // arrive.
        in.markReaderIndex();

        final int payloadSize;
        ByteBufDataIO dataIn = new ByteBufDataIO(in);
        try {
            // Any failure here is taken to mean the prefix has not fully arrived yet.
            payloadSize = DeserializerPackNumber.INSTANCE.put(dataIn).intValue();
        } catch (Exception e) {
            in.resetReaderIndex();
            return;
        }

        // A frame over 52,428,800 bytes drops the connection instead of being buffered.
        if (payloadSize > MAX_FRAME_SIZE) {
            throw new SecurityConnectionDropException("Frame size exceeds limit: " + payloadSize);
        }

        if (in.readableBytes() < payloadSize) {
            in.resetReaderIndex();
            return;
        }

        // Retained because the decoder releases its accumulated input; the downstream handler owns
        // this slice and releases it.
        ByteBuf frame = in.readRetainedSlice(payloadSize);

        try {
            out.add(frame);
        } catch (Exception e) {
            frame.release();
            throw e;
        }
    }
}
