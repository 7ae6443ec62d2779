package io.aether.net.fastMeta.netty;

import io.aether.net.fastMeta.SerializerPackNumber;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * A Netty {@link MessageToByteEncoder} specialized for the Fast Meta protocol.
 * <p>
 * This encoder prepares a raw byte array payload for transmission by prepending its
 * length as a packed number ({@link SerializerPackNumber}) and then writing it to the
 * output buffer. This is the reverse operation of the {@link FastMetaFrameDecoder}.
 */
class FastMetaFrameEncoder extends MessageToByteEncoder<byte[]> {

    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] msg, ByteBuf out) {
        // Use a temporary wrapper to write to the ByteBuf
        ByteBufDataIO dataOut = new ByteBufDataIO(out);
        SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
        out.writeBytes(msg);
    }
}
