/*
 * Adapts a DatagramSocket to SocketTransport: send wraps each byte array in one datagram addressed
 * to the fixed remote address, and getInputStream exposes received datagrams as a byte stream. The
 * stream takes one datagram at a time into a private copy and hands it out across reads, so a
 * reader whose buffer holds at least 65536 bytes gets exactly one datagram per read. close stops
 * the stream through the shared running flag and closes the socket only when this transport owns
 * it.
 */
package io.aether.net.virtual;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

/**
 * Socket transport implementation backed by a UDP datagram socket.
 */
class UdpTransport implements SocketTransport {

    private final DatagramSocket socket;
    private final SocketAddress remoteAddress;
    /**
     * When false, close leaves the socket open for its other users; the two-argument constructor
     * sets it to true.
     */
    private final boolean ownsSocket;
    private final InputStream inputStream = new DatagramInputStream();
    private volatile boolean running = true;
    /**
     * Only receiveDatagram uses this buffer and the packet, and it copies each datagram out before
     * the next receive overwrites them.
     */
    private final byte[] receiveBuffer = new byte[65536];
    private final DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

    UdpTransport(DatagramSocket socket, SocketAddress remoteAddress) {
        this(socket, remoteAddress, true);
    }

    UdpTransport(DatagramSocket socket, SocketAddress remoteAddress, boolean ownsSocket) {
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        this.ownsSocket = ownsSocket;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void send(byte[] data) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, data.length, remoteAddress);
        socket.send(packet);
    }

    @Override
    public boolean isActive() {
        return running && !socket.isClosed();
    }

    @Override
    public void close() {
        running = false;
        if (ownsSocket) {
            socket.close();
        }
    }

    private final class DatagramInputStream extends InputStream {
        private byte[] currentDatagram;
        private int position;

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            return read < 0 ? -1 : (single[0] & 0xFF);
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (currentDatagram == null) {
                if (!receiveDatagram()) {
                    return -1;
                }
            }
            // Partial reads resume from position; once the datagram is drained the reference is
            // cleared so the next call blocks for a new one. Example: a 100-byte datagram read
            // with length 60 yields 60, then 40, then the next call receives again.
            int remaining = currentDatagram.length - position;
            int toCopy = Math.min(remaining, length);
            System.arraycopy(currentDatagram, position, target, offset, toCopy);
            position += toCopy;
            if (position >= currentDatagram.length) {
                currentDatagram = null;
            }
            return toCopy;
        }

            /**
             * Blocks until the next datagram is available or the transport has been
             * closed.
             *
             * @return {@code false} if the transport shut down while waiting
             * @throws IOException when the underlying {@link DatagramSocket#receive}
             *     fails for another reason
             */
        private boolean receiveDatagram() throws IOException {
            while (true) {
                if (!running) {
                    return false;
                }
                try {
                    socket.receive(receivePacket);
                } catch (IOException e) {
                    // Closing an owned socket while blocked in receive makes it throw; with
                    // running false this becomes end of stream instead of an error.
                    if (!running) {
                        return false;
                    }
                    throw e;
                }
                // A transport that does not own its socket can still receive after close; that
                // datagram is discarded and end of stream reported.
                if (!running) {
                    return false;
                }
                int len = receivePacket.getLength();
                // Empty datagrams are skipped, since returning 0 for a nonzero length would signal
                // neither data nor end.
                if (len == 0) {
                    continue;
                }
                byte[] datagram = new byte[len];
                System.arraycopy(receiveBuffer, 0, datagram, 0, len);
                currentDatagram = datagram;
                position = 0;
                return true;
            }
        }
    }
}
