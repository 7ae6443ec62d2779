/*
 * Sends requests built through a remote API proxy over one UDP socket and treats every datagram
 * that socket receives as a reply. The constructor validates the URI, opens the socket, starts a
 * virtual reader thread and completes the ready future at once, so send works right after
 * construction. Each received datagram is copied and handled on its own virtual thread with a
 * fresh context whose flushed output goes back to that sender. destroy flips the running flag and
 * closes the socket, which makes the blocked receive throw and ends the reader loop.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.PooledAutoFlushContext;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Virtual {@link FastMetaBroadcast} client. A single UDP multicast (broadcast)
 * socket is used both for sending requests and for receiving replies - every
 * datagram received on the socket is interpreted as a reply and handed to a
 * per-reply context configured via {@code localApiFactory}.
 */
final class VirtualFastMetaBroadcast<LT> implements FastMetaBroadcast<LT> {

    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final AFunction<MetaContext, LT> localApiFactory;
    /**
     * The destroyer and buffer pool are shared by every context created in send and handleReply.
     */
    private final Destroyer destroyer = new Destroyer("VirtualFastMetaBroadcast");
    private final BufferPool bufferPool = new BufferPool(1024 * 16);
    private final AFuture readyFuture = AFuture.make();
    private final AtomicBoolean running = new AtomicBoolean();
    private final DatagramSocket socket;
    private final InetSocketAddress target;
    private final Thread readerThread;

    /**
     * Opens a broadcast-enabled UDP socket on which broadcast requests are sent
     * to the given host+port and replies are received.
     *
     * @param uri broadcast URI of the form {@code udp://<host>:<port>} or
     *     {@code multicast://<host>:<port>}. Host may be a literal broadcast
     *     address (e.g. {@code 255.255.255.255}) or the literal string
     *     {@code broadcast} for the limited broadcast address.
     * @param localApiMeta API metadata used to decode replies
     * @param localApiFactory factory invoked per reply packet with the
     *     sender address available as context properties
     */
    VirtualFastMetaBroadcast(URI uri, FastMetaApi<LT, ?> localApiMeta,
                             AFunction<MetaContext, LT> localApiFactory) {
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;

        String scheme = uri.getScheme();
        if (!"udp".equals(scheme) && !"multicast".equals(scheme)) {
            throw new UnsupportedOperationException("Broadcast client supports only udp:// and multicast:// schemes, got: " + scheme);
        }
        int port = uri.getPort();
        // URI.getPort returns -1 when the URI has no port, so a port-less URI is rejected here.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Broadcast URI must specify a valid port");
        }
        try {
            InetAddress group = resolveGroup(uri.getHost());
            MulticastSocket ms = new MulticastSocket();
            // A time-to-live of 1 keeps multicast datagrams on the local network; setBroadcast
            // allows sending to broadcast addresses such as 255.255.255.255.
            ms.setTimeToLive(1);
            ms.setBroadcast(true);
            this.socket = ms;
            this.target = new InetSocketAddress(group, port);
        } catch (IOException e) {
            throw new RuntimeException("Failed to open broadcast socket for " + uri, e);
        }
        running.set(true);
        // running must be true before the reader starts, because its loop exits as soon as it
        // reads false.
        this.readerThread = Thread.ofVirtual().name("virtual-broadcast-reader-" + port).start(Log.wrap(this::readLoop));
        readyFuture.done();
    }

    private static InetAddress resolveGroup(String host) throws UnknownHostException {
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "broadcast".equals(host)) {
            return InetAddress.getByName("255.255.255.255");
        }
        return InetAddress.getByName(host);
    }

    @Override
    public AFuture ready() {
        return readyFuture;
    }

    @Override
    public <RT extends RemoteApi> void send(FastMetaApi<LT, RT> remoteApiMeta, AConsumer<RT> reqBuilder) {
        if (!running.get()) throw new IllegalStateException("Broadcast client is closed");
        // A fresh pooled context per request; the finally block retires it on every path,
        // including the empty-data return and a failed send.
        PooledAutoFlushContext outbound = new PooledAutoFlushContext(destroyer, bufferPool);
        try {
            RT remote = remoteApiMeta.makeRemote(outbound);
            reqBuilder.accept(remote);
            byte[] data = outbound.remoteDataToArray();
            // An empty request is logged and dropped rather than sent as an empty datagram.
            if (data.length == 0) {
                Log.warn("Broadcast request produced no data; nothing sent",
                        "uri", uri.toString());
                return;
            }
            DatagramPacket packet = new DatagramPacket(data, data.length, target);
            socket.send(packet);
        } catch (IOException e) {
            throw new RuntimeException("Broadcast send failed for " + uri, e);
        } finally {
            outbound.retire();
        }
    }

    private void readLoop() {
        byte[] buf = new byte[65536];
        while (running.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // The receive buffer is reused on the next iteration, so the payload is copied
                // before another thread gets it.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
                // Each reply runs on its own virtual thread, so a slow handler does not hold up
                // receiving.
                Thread.ofVirtual().name("virtual-broadcast-reply-" + sender).start(Log.wrap(() -> handleReply(data, sender)));
            } catch (IOException e) {
                // After destroy closes the socket, receive throws with running already false and
                // the loop exits quietly; any other I/O error is logged and receiving continues.
                if (!running.get()) return;
                Log.warn("Broadcast reader error", e);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void handleReply(byte[] data, InetSocketAddress sender) {
        String clientIp = sender.getAddress().getHostAddress();
        int clientPort = sender.getPort();
        // Handlers read the sender through context properties: key 1 gives the IP string, key 2
        // the port as an int, any other key null.
        PooledAutoFlushContext ctx = new PooledAutoFlushContext(destroyer, bufferPool) {
            @Override
            public Object getProperty(int key) {
                // 1: sender address, 2: sender port
                return switch (key) {
                    case 1 -> clientIp;
                    case 2 -> clientPort;
                    default -> null;
                };
            }
        };
        // A null from the factory leaves the context's local API unset.
        LT api = localApiFactory.apply(ctx);
        if (api != null) ctx.localApi = api;
        // Whatever the handler flushes on this context is sent back to the reply's sender from the
        // same socket; a failed send is only logged.
        ctx.onFlushData(out -> {
            try {
                DatagramPacket reply = new DatagramPacket(out, out.length, sender);
                socket.send(reply);
            } catch (IOException e) {
                Log.warn("Broadcast reply send failed", e,
                        "uri", uri.toString(),
                        "sender", sender.toString());
            }
        });
        try {
            DataInOut in = new DataInOut(data.length);
            in.write(data, 0, data.length);
            localApiMeta.makeLocal(ctx, in);
        } catch (Exception e) {
            Log.warn("Broadcast reply decode failed", e,
                    "uri", uri.toString(),
                    "sender", sender.toString());
        }
    }

    @Override
    public AFuture destroy(boolean force) {
        // Only the first call closes the socket; later calls get a completed future at once.
        if (!running.compareAndSet(true, false)) return AFuture.completed();
        try {
            socket.close();
        } catch (RuntimeException ignored) {
        }
        return AFuture.completed();
    }
}
