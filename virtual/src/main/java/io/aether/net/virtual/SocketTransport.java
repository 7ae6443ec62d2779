package io.aether.net.virtual;

import java.io.IOException;
import java.io.InputStream;

/**
 * One connection's byte transport: what arrives is read from the input stream, and each send
 * carries one payload.
 */
interface SocketTransport {
    InputStream getInputStream() throws IOException;

    void send(byte[] data) throws IOException;

    boolean isActive();

    void close();
}
