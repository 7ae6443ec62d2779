/*
 * A client context whose connection is kept up by a background virtual thread: it opens a TCP, UDP
 * or WebRTC transport chosen by the URI scheme, starts a reader that decodes incoming data into
 * the local API, and waits for that reader to end before reconnecting with a growing delay. The
 * transport reference and the connected and closed flags are shared by that thread, the reader,
 * flush and close; clearing or replacing the transport makes the reader's guard fail. flush sends
 * queued remote calls over the current transport, and close stops reconnection and closes the
 * transport.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.AutoFlushContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.EOFException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class VirtualFastMetaClient<LT> extends AutoFlushContext {

    private final AtomicBoolean writableState = new AtomicBoolean();
    private final FastMetaApi<LT, ?> localApiMeta;
    private final URI uri;
    private final AtomicBoolean flushing = new AtomicBoolean();
    private final AtomicReference<SocketTransport> transport = new AtomicReference<>();
    /**
     * Nothing resets this once close sets it, so the reconnect loop and any reader stop for good.
     */
    private volatile boolean closed = false;
    private volatile boolean connected = false;

    VirtualFastMetaClient(FastMetaApi<LT, ?> localApiMeta, URI uri, AFunction<MetaContext, LT> localApiFactory) {
        this.localApiMeta = localApiMeta;
        this.uri = uri;
        
        // The factory gets this context before any connection exists; a null result leaves
        // localApi unset.
        LT api = localApiFactory.apply(this);
        if (api != null) {
            this.localApi = api;
        }

        Thread.ofVirtual().name("virtual-client-reconnect-" + uri.getPort()).start(Log.wrap(() -> {
            long reconnectDelayMs = 100;
            String scheme = uri.getScheme();
            while (!closed) {
                try {
                    if ("tcp".equals(scheme)) {
                        Log.info("ClientContext: Attempting TCP connection to " + uri);
                        Socket socket = new Socket();
                        // The TCP connect waits at most 5000 ms.
                        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
                        transport.set(new TcpTransport(socket));
                    } else if ("udp".equals(scheme)) {
                        DatagramSocket udpSocket = new DatagramSocket();
                        udpSocket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
                        UdpTransport udpTransport = new UdpTransport(udpSocket, new InetSocketAddress(uri.getHost(), uri.getPort()));
                        transport.set(udpTransport);
                    } else if ("webrtc".equals(scheme)) {
                        WebRtcClient webrtcClient = new WebRtcClient(uri);
                        transport.set(webrtcClient.connect());
                    } else {
                        throw new UnsupportedOperationException("Unsupported protocol: " + scheme);
                    }
                    // close can run while a connect is in progress; the new transport is then
                    // closed and the loop ends instead of publishing the connection.
                    if (closed) {
                        cleanupSockets();
                        break;
                    }
                    connected = true;
                    reconnectDelayMs = 100;
                    // Listeners are told only after connected is set, so a flush they trigger
                    // finds the connection usable.
                    notifyWritable(true);
                    Log.info("ClientContext: Connection established for $uri", "uri", uri);
                    Thread readerThread = Thread.ofVirtual().name("virtual-client-reader-" + uri.getPort()).start(Log.wrap(() -> {
                        try {
                            runReadLoopInternal();
                        } catch (Exception readError) {
                            if (closed) {
                                Log.debug("ClientContext reader stopped after intentional close for $uri", "uri",
                                        uri);
                            } else {
                                Log.warn("ClientContext reader broken for $uri, triggering reconnect: ", readError, "uri", uri);
                            }
                        }
                    }));
                    try {
                        // The reconnect thread blocks here for the life of the connection; the
                        // reader ends on a read error, end of stream, or when its guard fails.
                        readerThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (!closed) {
                        // A reader that ends without close counts as a lost connection and takes
                        // the same cleanup and retry path as a failed connect.
                        throw new EOFException("Connection reader terminated");
                    }
                } catch (Exception e) {
                    connected = false;
                    notifyWritable(false);
                    cleanupSockets();
                    if (!closed) {
                        Log.warn("ClientContext: Connection lost or failed for $uri. Retrying in $delay ms...", "uri", uri,
                                "delay", reconnectDelayMs);
                        try {
                            Thread.sleep(reconnectDelayMs);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        // The delay grows by 200 ms per failed attempt up to 3000: 100, 300, 500
                        // and so on; a successful connect resets it to 100.
                        reconnectDelayMs = Math.min(reconnectDelayMs + 200, 3000);
                    } else {
                        break;
                    }
                }
            }
        }));
    }
    private void runReadLoopInternal() throws Exception {
        SocketTransport current = transport.get();
        if (current == null) {
            return;
        }
        InputStream in = current.getInputStream();
        BufferPool bufferPool = new BufferPool(4096);
        // A UDP transport gets one dispatch per datagram; any other transport is read as
        // length-prefixed frames.
        if (current instanceof UdpTransport) {
            new ConnectionReaderUdp<LT>(localApiMeta, this, in, bufferPool)
                    .readLoop(() -> !closed && connected && transport.get() == current && current.isActive());
        } else {
            new ConnectionReader<LT>(localApiMeta, this, in, bufferPool)
                    .readLoop(() -> !closed && connected && transport.get() == current && current.isActive());
        }
    }
    private void cleanupSockets() {
        cleanupSockets(transport.get());
    }
    @Override
    public boolean isActive() {
        if (closed || !connected) return false;
        SocketTransport current = transport.get();
        return current != null && current.isActive();
    }
    void notifyWritable(boolean writable) {
        // Listeners fire only on a real change: repeated false notifications from close and
        // failure paths fire once, and since the state starts false, a first false notification
        // fires nothing.
        if (!writableState.compareAndSet(!writable, writable)) {
            return;
        }
        fireWritable(writable);
    }
    @Override
    public AFuture close() {
        closed = true;
        connected = false;
        cleanupSockets();
        notifyWritable(false);
        return AFuture.completed();
    }

    @Override
    public void flush() {
        // Captured before the guards only for the diagnostic logs below.
        int queuedBefore = size();
        if (closed || !connected) return;
        SocketTransport current = transport.get();
        if (current == null || !current.isActive()) {
            return;
        }
        // A concurrent flush returns at once instead of waiting, so only one thread sends at a
        // time.
        if (!flushing.compareAndSet(false, true)) return;
        try {
            super.flush();
            byte[] data = remoteDataToArray();
            if (data.length == 0) {
                if (queuedBefore != 0) {
                    Log.warn("ClientContext flush produced empty payload", "uri", uri,
                            "queuedBytesBefore", queuedBefore,
                            "queuedBytesAfter", size(),
                            "transportId", System.identityHashCode(current));
                }
                return;
            }
            current.send(data);
        } catch (Exception e) {
            // Drops this transport only if it is still current, so a failure on an old transport
            // cannot tear down a newer connection.
            handleTransportFailure(current);
            Log.warn("ClientContext send error", e, "uri", uri, "queuedBytesBefore", queuedBefore,
                    "queuedBytesAfter", size(), "transportId", System.identityHashCode(current));
        } finally {
            flushing.set(false);
        }
    }

    private boolean cleanupSockets(SocketTransport expected) {
        if (expected == null) {
            return false;
        }
        // The reference is cleared only while it still points at expected; expected is closed
        // either way, and the return says whether this call removed it.
        boolean removed = transport.compareAndSet(expected, null);
        if (removed) {
            connected = false;
        }
        expected.close();
        return removed;
    }

    private void handleTransportFailure(SocketTransport expected) {
        if (cleanupSockets(expected)) {
            notifyWritable(false);
        }
    }

}
