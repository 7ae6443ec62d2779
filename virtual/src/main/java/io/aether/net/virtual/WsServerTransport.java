/*
 * Speaks the server side of a WebSocket over an accepted socket. The constructor reads the HTTP
 * upgrade header from the socket's input stream and answers with 101 and the computed accept key.
 * Frames are then read from that same stream. Reads go through FramePayloadStream, which joins the
 * payloads of incoming frames, and each send wraps one length-prefixed frame in one binary
 * WebSocket frame.
 */
package io.aether.net.virtual;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server side of a WebSocket: the constructor answers the upgrade request, the input stream
 * gives the payloads of the frames that arrive, and each send goes out as one unmasked binary
 * frame holding one length-prefixed FastMeta frame.
 */
class WsServerTransport implements SocketTransport {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Case-insensitive and multiline, so the header matches on any line of the request; the group
     * holds the key without surrounding spaces.
     */
    private static final Pattern KEY = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)\\s*$");

    private final Socket socket;
    private final InputStream in;
    private final InputStream payloads = new FramePayloadStream();

    WsServerTransport(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        Matcher key = KEY.matcher(VirtualFastMetaServer.readHttpHeader(in));
        // Without a key no response is written, and the caller gets the IOException.
        if (!key.find()) {
            throw new IOException("Not a WebSocket upgrade request");
        }
        String response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + acceptKey(key.group(1)) + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(response.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Base64 of the SHA-1 digest of the client key joined with the fixed GUID, which is the value
     * the WebSocket handshake expects back.
     */
    private static String acceptKey(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public InputStream getInputStream() {
        return payloads;
    }

    @Override
    public void send(byte[] data) throws IOException {
        byte[] payload = TcpTransport.frame(data);
        int len = payload.length;
        byte[] header;
        // 0x82 sets the final-frame bit and the binary opcode, and the length byte's top bit stays
        // clear, so the frame is unmasked. For example, 300 bytes gives 126 then 0x01 0x2C, and
        // 70000 bytes gives 127 then eight length bytes whose first four are zero.
        if (len < 126) {
            header = new byte[] {(byte) 0x82, (byte) len};
        } else if (len <= 0xFFFF) {
            header = new byte[] {(byte) 0x82, 126, (byte) (len >> 8), (byte) len};
        } else {
            header = new byte[] {(byte) 0x82, 127, 0, 0, 0, 0,
                    (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len};
        }
        // Keeps each header and its payload together, so that concurrent sends can't interleave
        // their bytes on the socket.
        synchronized (this) {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(payload);
            out.flush();
        }
    }

    @Override
    public boolean isActive() {
        return !socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The payloads of the frames read one after another, as one stream.
     */
    private final class FramePayloadStream extends ChunkInputStream {
        @Override
        protected byte[] nextChunk() throws IOException {
            return VirtualFastMetaServer.readWebSocketFrame(in);
        }
    }
}
