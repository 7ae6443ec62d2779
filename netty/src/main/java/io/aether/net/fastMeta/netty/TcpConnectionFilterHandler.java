/*
 * Screens a new TCP or WebSocket connection before the protocol handlers see it. On activation the
 * peer's URI is checked against the optional connection filter. For plain TCP, decode waits until
 * the Varint64 length prefix and the byte after it have arrived, drops the connection if the bytes
 * look like an HTTP request or the byte after the prefix is not a valid command of the local API,
 * and otherwise removes itself from the pipeline so the buffered bytes pass on unread. In
 * WebSocket mode it removes itself at the first data without inspection.
 */
package io.aether.net.fastMeta.netty;

import io.aether.logger.Log;
import io.aether.net.fastMeta.ConnectionFilter;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * Intercepts raw TCP streams to validate command IDs.
 * Supports Varint64 decoding to find the Command ID regardless of prefix length.
 */
@SuppressWarnings("resource")
class TcpConnectionFilterHandler extends ByteToMessageDecoder {

    // Redundancy limits of the Varint64 prefix
    private static final int U8_LIMIT = 251;
    private static final int U16_LIMIT = 1515;
    private static final long U32_LIMIT = 1_049_835L;

    private final NettyFastMetaServer nettyFastMetaServer;
    private final ConnectionFilter ipFilter;
    private final boolean isWebSocket;

    public TcpConnectionFilterHandler(NettyFastMetaServer nettyFastMetaServer, ConnectionFilter ipFilter, boolean isWebSocket) {
        this.nettyFastMetaServer = nettyFastMetaServer;
        this.ipFilter = ipFilter;
        this.isWebSocket = isWebSocket;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        URI remoteUri = nettyFastMetaServer.toUri(ctx.channel().remoteAddress(), isWebSocket ? "ws" : "tcp");
        // A null filter accepts every peer; the filter is asked with the URI only, and a rejected
        // peer is closed before channelActive reaches later handlers.
        if (ipFilter != null && !ipFilter.accept(remoteUri, null)) {
            ctx.close();
            return;
        }
        super.channelActive(ctx);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (isWebSocket) {
            ctx.pipeline().remove(this);
            return;
        }

        // 1. Calculate the offset to the first byte of the Command ID (CMD_ID)
        int payloadOffset = getPayloadOffsetSafe(in);

        // If -1, we don't have enough data to make a decision
        if (payloadOffset == -1 || in.readableBytes() < payloadOffset + 1) {
            // Returning without reading leaves the bytes in the decoder's cumulation, so decode
            // runs again when more data arrives.
            return;
        }

        SocketAddress remoteAddr = ctx.channel().remoteAddress();
        URI remoteUri = nettyFastMetaServer.toUri(remoteAddr, "tcp");
        // Up to 16 bytes are copied for the HTTP test and the log dump; getBytes leaves
        // readerIndex unchanged.
        int peekLen = Math.min(in.readableBytes(), 16);
        byte[] peekData = new byte[peekLen];
        in.getBytes(in.readerIndex(), peekData);

        // 2. HTTP Check
        if (isHttpSignature(peekData)) {
            Log.warn("Dropped TCP connection: HTTP request detected on binary port", "remote", remoteUri, "dump", peekData);
            ctx.close();
            return;
        }

        // 3. Command ID Check (first byte after the prefix)
        int commandId;
        // The offset counts from readerIndex; a first byte of 5 gives offset 1, so the command ID
        // is the second byte.
        commandId = in.getUnsignedByte(in.readerIndex() + payloadOffset);

        if (!nettyFastMetaServer.localApiMeta.isValidCommand(commandId)) {
            Log.warn("Dropped TCP connection: Invalid Command ID",
                    "remote", remoteUri,
                    "cmdId", commandId,
                    "offset", payloadOffset,
                    "dump", peekData);
            ctx.close();
            return;
        }

        // 4. Handshake Successful: Remove this inspector stage.
        ctx.pipeline().remove(this);
    }

    /**
     * Returns the total number of bytes in the Varint64 prefix, or -1 if not enough data is available.
     */
    private int getPayloadOffsetSafe(ByteBuf in) {
        int rIdx = in.readerIndex();
        int avail = in.readableBytes();

        if (avail < 1) return -1;
        long val = in.getUnsignedByte(rIdx);

        // A first byte below 251 is the whole prefix, so 0x05 returns 1.
        if (val < U8_LIMIT) return 1;
        if (avail < 2) return -1;
        long b2 = in.getUnsignedByte(rIdx + 1);
        // Bytes 252 and 10 give 251 + (1 << 8) + 10 = 517, below 1515, so the prefix is 2 bytes;
        // only a first byte of 255 with a second of 240 or more reaches 1515 and goes on.
        val = U8_LIMIT + ((val - U8_LIMIT) << 8) + b2;
        if (val < U16_LIMIT) return 2;
        if (avail < 4) return -1;
        // Bytes three and four are read little-endian and extend the value the same way; a prefix
        // that fails the 4-byte test is taken as 8 bytes once 8 are available, without reading the
        // rest.
        int b3b4 = in.getUnsignedShortLE(rIdx + 2);
        val = U16_LIMIT + ((val - U16_LIMIT) << 16) + b3b4;
        if (val < U32_LIMIT) return 4;

        if (avail < 8) return -1;
        return 8;
    }

    private boolean isHttpSignature(byte[] data) {
        // Fewer than three peeked bytes never count as HTTP, so a two-byte first read is judged by
        // the command-ID check alone.
        if (data.length < 3) return false;
        int first = data[0] & 0xFF;
        // Matches the first three or four letters of GET, POST, PUT, HEAD, DELETE, OPTIONS and
        // CONNECT; PUT, like POST, needs four peeked bytes because of the shared length check.
        switch (first) {
            case 'G':
                return data.length >= 3 && data[1] == 'E' && data[2] == 'T';
            case 'P':
                if (data.length < 4) return false;
                return (data[1] == 'O' && data[2] == 'S' && data[3] == 'T') ||
                        (data[1] == 'U' && data[2] == 'T');
            case 'H':
                return data.length >= 4 && data[1] == 'E' && data[2] == 'A' && data[3] == 'D';
            case 'D':
                return data.length >= 4 && data[1] == 'E' && data[2] == 'L' && data[3] == 'E';
            case 'O':
                return data.length >= 4 && data[1] == 'P' && data[2] == 'T' && data[3] == 'I';
            case 'C':
                return data.length >= 4 && data[1] == 'O' && data[2] == 'N' && data[3] == 'N';
            default:
                return false;
        }
    }
}
