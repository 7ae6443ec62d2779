/*
 * Wraps one connected Socket as a SocketTransport. Incoming bytes are handed over raw through the
 * socket's input stream, so the reader must split the length-prefixed frames itself. Each send
 * wraps its payload in one frame and writes it whole.
 */
package io.aether.net.virtual;

import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A TCP socket that carries length-prefixed frames.
 */
class TcpTransport implements SocketTransport {
    private final Socket socket;

    TcpTransport(Socket socket) {
        this.socket = socket;
    }

    /**
     * One frame: the payload's length as a pack number, then the payload.
     */
    static byte[] frame(byte[] data) {
        DataInOut out = new DataInOut(data.length + 8);
        SerializerPackNumber.INSTANCE.put(out, data.length);
        out.write(data);
        return out.toArray();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public void send(byte[] data) throws IOException {
        byte[] frame = frame(data);
        // The frame is built before taking the lock, so only the socket write is serialized. The
        // lock keeps frames from concurrent senders from interleaving on the stream.
        synchronized (this) {
            socket.getOutputStream().write(frame);
        }
    }

    @Override
    public boolean isActive() {
        // A Socket still reports isConnected after it is closed, so isClosed must be checked as
        // well.
        return socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void close() {
        // Closing an already closed Socket has no effect, so close can be called more than once.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
