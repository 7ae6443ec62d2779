/*
 * Runs a server that accepts peers over UDP, TCP, WebSocket or TLS WebSocket, chosen by the URI
 * scheme, and feeds each peer's bytes to localApiMeta.makeLocal through a per-peer MetaContext.
 * Each context's flushed output is sent back through its SocketTransport, and activeHandlers pairs
 * every live context with that transport until retireContext removes both and closes the
 * transport. For UDP, one platform thread receives datagrams, finds or creates the sender's
 * context, and hands a copy to sharded virtual worker threads. For stream protocols, a virtual
 * accept loop starts one virtual thread per connection that runs a ConnectionReader, and rebinds
 * the listener if it closes unexpectedly; stop clears running, closes the listener and retires
 * every context.
 */
package io.aether.net.virtual;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.PooledAutoFlushContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * LT is the local API type that localApiFactory builds for each context; the constructor binds and
 * starts all threads, so there is no separate start call.
 */
public class VirtualFastMetaServer<LT> implements FastMetaServer<LT> {
    /**
     * Filled in createContext, emptied by retireContext; stop walks it to retire every session,
     * and handlers returns a copy of its keys.
     */
    private final ConcurrentMap<MetaContext, SocketTransport> activeHandlers = new ConcurrentHashMap<>();
    /**
     * One context per remote address, so later datagrams from the same address reuse one session;
     * retireContext removes entries by value.
     */
    private final ConcurrentMap<SocketAddress, MetaContext> udpContexts = new ConcurrentHashMap<>();
    private final AtomicLong udpContextsCreated = new AtomicLong();
    private final AtomicLong udpDatagramsReceived = new AtomicLong();
    /**
     * Requested size only; the operating system may cap it, which is why the startup log reports
     * the values read back from the socket.
     */
    private static final int UDP_SOCKET_BUFFER_SIZE = 8 * 1024 * 1024;
    // Sharded workers: one queue+worker per CPU so independent flows parse in parallel.
    // The receive thread routes by datagram source: same source -> same shard, so
    // datagrams from one sender stay ordered.
    private static final int UDP_WORKER_SHARDS = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Bound per shard; once a shard holds this many datagrams, further ones for it are dropped and
     * counted rather than blocking the receive thread.
     */
    private static final int UDP_QUEUE_CAPACITY = 2048;
    /**
     * Two seconds; drop warnings are emitted at most once per interval however many datagrams are
     * lost.
     */
    private static final long UDP_DROP_LOG_INTERVAL_NANOS = 2_000_000_000L;
    private final AtomicLong udpDatagramsDropped = new AtomicLong();
    private final AtomicLong udpLastDropLogNanos = new AtomicLong();
    final Destroyer destroyer = new Destroyer("VirtualFastMetaServer");
    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final AFuture readyFuture = AFuture.make();
    /**
     * Shared by every context this server creates; stream readers get their own 16 KiB pools
     * instead.
     */
    private final BufferPool bufferPool = new BufferPool(16384);
    private final AFunction<MetaContext, LT> localApiFactory;
    private final AtomicBoolean flushing = new AtomicBoolean();
    /**
     * Volatile because receive, worker, accept and reader threads all poll it; it turns true only
     * after a successful bind and false in stop.
     */
    private volatile boolean running = false;
    /**
     * Holds the DatagramSocket or ServerSocket currently bound; stop takes it with getAndSet(null)
     * and listener recovery swaps it with compareAndSet, so a listener that stop has already taken
     * is never replaced.
     */
    private final AtomicReference<Closeable> serverSocket = new AtomicReference<>();

    /**
     * These counters only grow; stop does not reset them.
     */
    public long udpContextsCreatedCount() {
        return udpContextsCreated.get();
    }
    public long udpDatagramsReceivedCount() {
        return udpDatagramsReceived.get();
    }
    public long udpDatagramsDroppedCount() {
        return udpDatagramsDropped.get();
    }

    /**
     * A bind failure surfaces as a RuntimeException from this constructor; the scheme test is
     * case-sensitive, so "UDP" falls to the unsupported branch. Only the URI port is used, and
     * every listener binds the wildcard address.
     */
    public VirtualFastMetaServer(URI uri, FastMetaApi<LT, ?> localApiMeta,
                                 AFunction<MetaContext, LT> localApiFactory) {
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;
        
        String scheme = uri.getScheme();
        if ("udp".equals(scheme)) {
            startUdpServer();
        } else if ("tcp".equals(scheme)) {
            startTcpServer();
        } else if ("ws".equals(scheme)) {
            startWsServer();
        } else if ("wss".equals(scheme)) {
            startWssServer();
        } else {
            throw new UnsupportedOperationException("Unsupported protocol: " + scheme);
        }
    }
    
    private void startUdpServer() {
        try {
            // Created unbound so address reuse and buffer sizes can be applied before bind, which
            // reuse needs to take effect.
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(UDP_SOCKET_BUFFER_SIZE);
            socket.setSendBufferSize(UDP_SOCKET_BUFFER_SIZE);
            socket.bind(new InetSocketAddress(uri.getPort()));
            serverSocket.set(socket);
            // Set before the threads start so their while(running) loops do not exit at once.
            running = true;
            int shardCount = UDP_WORKER_SHARDS;
            Log.info("Virtual UDP server started", "port", uri.getPort(), "soRcvBuf", socket.getReceiveBufferSize(),
                    "soSndBuf", socket.getSendBufferSize(), "workerShards", shardCount);
            // Completes as soon as the port is bound; datagrams arriving before the receive thread
            // starts wait in the socket buffer.
            readyFuture.done();
            @SuppressWarnings("unchecked")
            BlockingQueue<UdpPacket>[] shards = new BlockingQueue[shardCount];
            for (int i = 0; i < shardCount; i++) {
                BlockingQueue<UdpPacket> queue = new ArrayBlockingQueue<>(UDP_QUEUE_CAPACITY);
                shards[i] = queue;
                // Each queue has exactly one worker, which is what keeps a sender's datagrams in
                // order.
                Thread.ofVirtual().name("virtual-udp-worker-" + i).start(Log.wrap(() -> runUdpWorker(queue)));
            }
            // Blocking receive runs on a daemon platform thread, so it does not keep the JVM
            // alive.
            Thread.ofPlatform().daemon().name("virtual-udp-server").start(
                    Log.wrap(() -> runUdpReceiveLoop(socket, shards)));
        } catch (IOException e) {
            Log.error("UDP server bind failed", e);
            throw new RuntimeException(e);
        }
    }
    
    private void runUdpReceiveLoop(DatagramSocket socket, BlockingQueue<UdpPacket>[] shards) {
        final int shardCount = shards.length;
        try {
            // 65536 bytes covers the largest UDP payload, so no datagram is truncated; the buffer
            // is reused for every receive.
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (running) {
                // receive shrinks the packet length to the last datagram's size, so it is reset
                // each time or a short datagram would cap the next one.
                packet.setLength(buf.length);
                socket.receive(packet);
                SocketAddress sender = packet.getSocketAddress();
                int length = packet.getLength();
                int offset = packet.getOffset();
                udpDatagramsReceived.incrementAndGet();

                MetaContext ctx = udpContexts.get(sender);
                if (ctx == null) {
                    ctx = createUdpContext(socket, sender);
                }
                // The shared receive buffer is overwritten by the next receive while a worker may
                // still be parsing, so each datagram gets its own array.
                byte[] copy = new byte[length];
                System.arraycopy(packet.getData(), offset, copy, 0, length);
                // Same sender -> same shard -> single consumer per flow preserves order.
                int shard = Math.floorMod(sender.hashCode(), shardCount);
                // offer never blocks, so one slow shard loses datagrams instead of stalling
                // reception for every sender.
                if (!shards[shard].offer(new UdpPacket(copy, ctx))) {
                    reportUdpDrop();
                }
            }
        } catch (IOException e) {
            // stop closes the socket to unblock receive; with running already false that exception
            // is expected and not logged. Any receive error ends this loop; UDP has no rebind
            // path.
            if (running) Log.error("UDP server loop error", e);
        }
    }

    private MetaContext createUdpContext(DatagramSocket socket, SocketAddress sender) {
        // Non-Internet addresses fall back to their string form and port 0.
        String clientIp = sender instanceof InetSocketAddress addr ? addr.getHostString() : sender.toString();
        int clientPort = sender instanceof InetSocketAddress addr ? addr.getPort() : 0;
        UdpTransport createdTransport = new UdpTransport(socket, sender, false);
        udpContextsCreated.incrementAndGet();
        MetaContext created = createContext(createdTransport, clientIp, clientPort);
        // putIfAbsent keeps the first context registered for an address; a losing one is retired
        // (dropped from activeHandlers, transport closed) and the winner returned.
        MetaContext raced = udpContexts.putIfAbsent(sender, created);
        if (raced != null) {
            retireContext(created, createdTransport);
            return raced;
        }
        return created;
    }

    private void runUdpWorker(BlockingQueue<UdpPacket> queue) {
        while (running) {
            UdpPacket queued;
            try {
                // The 200 ms timeout lets the worker notice running turning false within about
                // that long even with no traffic; datagrams still queued at stop are discarded.
                queued = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            if (queued == null) continue;
            try {
                // Copies the datagram into a DataInOut sized exactly to it, then makeLocal decodes
                // and dispatches it against the sender's context; a failing datagram is logged and
                // the worker carries on.
                DataInOut dataIn = new DataInOut(queued.data().length);
                dataIn.write(queued.data(), 0, queued.data().length);
                localApiMeta.makeLocal(queued.ctx(), dataIn);
            } catch (Exception e) {
                Log.warn("Error processing UDP packet", e);
            }
        }
    }

    private void reportUdpDrop() {
        // Every drop is counted, but logging happens only when at least two seconds have passed
        // and this caller wins the compareAndSet. Example: last log at 10.0 s, drop at 11.5 s is
        // silent, drop at 12.1 s logs and records 12.1 s.
        long dropped = udpDatagramsDropped.incrementAndGet();
        long now = System.nanoTime();
        long last = udpLastDropLogNanos.get();
        if (now - last >= UDP_DROP_LOG_INTERVAL_NANOS
                && udpLastDropLogNanos.compareAndSet(last, now)) {
            Log.warn("UDP worker queue overflow: datagrams dropped", "droppedTotal", dropped,
                    "queueCapacity", UDP_QUEUE_CAPACITY, "workerShards", UDP_WORKER_SHARDS);
        }
    }

    /**
     * Carries the datagram copy and the context already resolved on the receive thread, so workers
     * need no map lookup.
     */
    private record UdpPacket(byte[] data, MetaContext ctx) {}
    
    private void startTcpServer() {
        try {
            ServerSocket listener = openStreamListener(false);
            serverSocket.set(listener);
            running = true;
            Log.info("Virtual TCP server started", "port", uri.getPort());
            readyFuture.done();
            // Plain TCP: the accept loop runs with webSocket and ssl both false.
            Thread.ofVirtual().name("virtual-tcp-server").start(
                    Log.wrap(() -> runStreamAcceptLoop(listener, false, false)));
        } catch (Exception error) {
            Log.error("TCP server bind failed", error);
            throw new RuntimeException(error);
        }
    }

    /**
     * Steps run in order: local API attached, flush output wired to the transport, context
     * registered, then marked writable, so no writes start before sending is wired. If the server
     * has stopped already, the context is retired at once and returned anyway.
     */
    protected MetaContext createContext(SocketTransport transport, String clientIp, int clientPort) {
        PooledAutoFlushContext ctx = new PooledAutoFlushContext(destroyer, bufferPool) {
            @Override
            public Object getProperty(int key) {
                // 1 = client IP, 2 = client port
                return switch (key) {
                    case 1 -> clientIp;
                    case 2 -> clientPort;
                    default -> null;
                };
            }

            @Override
            public AFuture close() {
                // Closing the context retires it through the server so its map entries and
                // transport go too; retirement is synchronous, hence the completed future.
                VirtualFastMetaServer.this.retireContext(this, transport);
                return AFuture.completed();
            }
        };
        // A null result from the factory leaves localApi unset.
        Object api = localApiFactory.apply(ctx);
        if (api != null) {
            ctx.localApi = api;
        }
        ctx.onFlushData(flushed -> {
            // Flushed data for an inactive transport is dropped with only a debug line.
            if (!transport.isActive()) {
                Log.debug("Skipping send through inactive transport");
                return;
            }
            try {
                transport.send(flushed);
            } catch (SocketException error) {
                retireContext(ctx, transport);
                Log.debug("Transport closed while sending data", "reason", error.getMessage());
            } catch (IOException error) {
                if (transport.isActive()) {
                    Log.warn("Error sending data via transport", error);
                } else {
                    Log.debug("Transport became inactive while sending data", "reason", error.getMessage());
                }
                retireContext(ctx, transport);
            }
        });
        // Registering before checking running closes the gap with stop, which clears running
        // before walking activeHandlers: either stop sees this entry or this check sees running
        // false.
        activeHandlers.put(ctx, transport);
        if (!running) {
            retireContext(ctx, transport);
            return ctx;
        }
        ctx.fireWritable(true);
        return ctx;
    }

    /**
     * Runs on the connection's own virtual thread until the reader returns or throws; the finally
     * retires the context, which closes the transport, or closes the bare socket if setup failed
     * before both existed.
     */
    private void handleTcpConnection(Socket socket) {
        TcpTransport transport = null;
        MetaContext context = null;
        try {
            String clientIp = socket.getInetAddress().getHostAddress();
            int clientPort = socket.getPort();
            // The log context lasts for the whole read loop, so every line logged for this
            // connection carries the client address.
            LNode clientLog = Log.of("ClientIP", clientIp, "ClientPort", clientPort);
            try (LNode.AutoCloseable ignored = clientLog.context()) {
                transport = new TcpTransport(socket);
                context = createContext(transport, clientIp, clientPort);

                Log.debug("TCP ctx created", "ctx", context);
                // Lambda needs an effectively final copy of the transport.
                TcpTransport activeTransport = transport;
                // readLoop blocks this thread and re-checks the condition; the connection gets its
                // own 16 KiB pool.
                new ConnectionReader<>(localApiMeta, context, socket.getInputStream(), new BufferPool(16384))
                        .readLoop(() -> running && activeTransport.isActive() && !socket.isClosed());
            }
        } catch (SecurityConnectionDropException ignored) {
            // Dropped by a security check; closed quietly below.
        } catch (Exception error) {
            // A closed socket means stop or retirement ended the read, so only errors on an open
            // socket are warned about.
            if (!socket.isClosed()) Log.warn("TCP connection closed with error", error);
        } finally {
            if (context != null && transport != null) {
                retireContext(context, transport);
            }
            else try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    private void startWsServer() {
        startWsServerInternal(false);
    }
    
    private void startWssServer() {
        startWsServerInternal(true);
    }
    
    /**
     * Same flow as TCP; ssl selects a TLS listener and the accept loop runs with webSocket set.
     */
    private void startWsServerInternal(boolean ssl) {
        try {
            ServerSocket listener = openStreamListener(ssl);
            serverSocket.set(listener);
            running = true;
            Log.info("Virtual WebSocket server started", "port", uri.getPort(), "ssl", ssl);
            readyFuture.done();
            Thread.ofVirtual().name("virtual-ws-server").start(
                    Log.wrap(() -> runStreamAcceptLoop(listener, true, ssl)));
        } catch (Exception error) {
            Log.error("WebSocket server bind failed", error);
            throw new RuntimeException(error);
        }
    }
    
    private void handleWebSocketConnection(Socket socket) {
        WsServerTransport transport = null;
        MetaContext context = null;
        try {
            String clientIp = socket.getInetAddress().getHostAddress();
            int clientPort = socket.getPort();
            LNode clientLog = Log.of("ClientIP", clientIp, "ClientPort", clientPort);
            try (LNode.AutoCloseable ignored = clientLog.context()) {
                transport = new WsServerTransport(socket);
                context = createContext(transport, clientIp, clientPort);

                WsServerTransport activeTransport = transport;
                // Frames are read through the transport's own input stream rather than the raw
                // socket stream.
                new ConnectionReader<>(localApiMeta, context, activeTransport.getInputStream(), new BufferPool(16384))
                        .readLoop(() -> running && activeTransport.isActive() && !socket.isClosed());
            }
        } catch (SSLException ignored) {
        } catch (SocketException ignored) {
        } catch (IOException ignored) {
        } catch (Exception error) {
            Log.warn("WebSocket handshake error", error);
        } finally {
            if (context != null && transport != null) {
                retireContext(context, transport);
            }
            else try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    private SSLContext buildSslContext() throws Exception {
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(null, null, null);
        return sslCtx;
    }
    
    
    /**
     * The constructor completes this before returning normally, so a successfully built server is
     * already ready.
     */
    public AFuture ready() {
        return readyFuture;
    }
    
    /**
     * Order matters: running goes false first so threads read the listener close as shutdown, then
     * the close unblocks accept or receive, then each context is retired. A second call finds a
     * null listener, which closeQuietly ignores.
     */
    public AFuture stop() {
        running = false;
        Closeable listener = serverSocket.getAndSet(null);
        closeQuietly(listener);
        activeHandlers.forEach(this::retireContext);
        return AFuture.completed();
    }
    
    /**
     * force is ignored; destroy behaves exactly like stop.
     */
    public AFuture destroy(boolean force) {
        return stop();
    }
    
    public Iterable<MetaContext> handlers() {
        // A snapshot, so later retirements do not change what the caller iterates.
        return List.copyOf(activeHandlers.keySet());
    }
    
    /**
     * Reads one byte at a time so the stream stops right after the blank line and no frame bytes
     * are consumed. Example: "GET / HTTP/1.1\r\nHost: x\r\n\r\n" returns after the final \n,
     * terminator included; at end of stream whatever was read is returned.
     */
    static String readHttpHeader(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int prev = 0, cur;
        while ((cur = in.read()) != -1) {
            buf.write(cur);
            // The four-byte check runs only after a CRLF, which avoids copying the buffer for
            // every byte.
            if (prev == '\r' && cur == '\n' && buf.size() >= 4) {
                byte[] data = buf.toByteArray();
                int len = data.length;
                if (data[len - 4] == '\r' && data[len - 3] == '\n' &&
                    data[len - 2] == '\r' && data[len - 1] == '\n') {
                    return new String(data, StandardCharsets.UTF_8);
                }
            }
            prev = cur;
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
    
    /**
     * Returns the payload of one data frame, an empty array for ping or pong, and null for close,
     * end of stream, a short read or an oversized length. FIN is not checked, so each fragment
     * comes back separately and text and binary are treated alike.
     */
    static byte[] readWebSocketFrame(InputStream in) throws IOException {
        int first = in.read();
        if (first == -1) return null;
        
        int opcode = first & 0x0F;
        
        int second = in.read();
        if (second == -1) return null;
        // The mask bit is the high bit of the second byte; the first byte's is FIN.
        boolean masked = (second & 0x80) != 0;
        
        // Seven-bit length: 0 to 125 is literal, 126 means the next two bytes and 127 the next
        // eight, big-endian. Example: second byte 0xFE gives masked true and length 126, then
        // bytes 0x01 0x00 give 256.
        long payloadLength = second & 0x7F;
        if (payloadLength == 126) {
            payloadLength = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
        } else if (payloadLength == 127) {
            payloadLength = 0;
            for (int i = 0; i < 8; i++) payloadLength = (payloadLength << 8) | (in.read() & 0xFF);
        }
        // An eight-byte length with its top bit set comes out negative; anything past int range is
        // refused because the payload is read into one array.
        if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE) return null;
        
        // Control frames carry no data: close ends the stream, ping and pong are skipped.
        if (opcode >= 0x8) {
            // The mask key, if present, is skipped along with the payload.
            in.skipNBytes((masked ? 4 : 0) + payloadLength);
            return opcode == 0x8 ? null : new byte[0];
        }
        if (masked) {
            byte[] maskKey = new byte[4];
            in.readNBytes(maskKey, 0, maskKey.length);
            byte[] payload = in.readNBytes((int) payloadLength);
            // At end of stream readNBytes returns fewer bytes, which is reported as end of stream.
            if (payload.length != payloadLength) return null;
            for (int i = 0; i < payload.length; i++) {
                // Byte i is XORed with mask byte i % 4; byte 5, for example, uses maskKey[1].
                payload[i] ^= maskKey[i % 4];
            }
            return payload;
        } else {
            byte[] payload = in.readNBytes((int) payloadLength);
            if (payload.length != payloadLength) return null;
            return payload;
        }
    }

    /**
     * May run more than once for a context, such as after a send failure and again in the reader's
     * finally. The two-argument remove drops the entry only while it still maps to this transport.
     */
    private void retireContext(MetaContext context, SocketTransport transport) {
        activeHandlers.remove(context, transport);
        // Matches by identity and scans every UDP entry; for stream contexts it finds nothing.
        udpContexts.entrySet().removeIf(entry -> entry.getValue() == context);
        if (context instanceof MetaContextBase base) {
            base.retire();
        } else {
            context.fireWritable(false);
        }
        transport.close();
    }

    /**
     * Creates the socket unbound so address reuse applies before bind; TLS listeners come from
     * VirtualSslManager. On any failure, Errors included, the partly built listener is closed
     * before rethrowing.
     */
    private ServerSocket openStreamListener(boolean ssl) throws Exception {
        ServerSocket listener = null;
        try {
            if (ssl) {
                SSLContext sslContext = VirtualSslManager.buildSslContext(uri);
                SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
                listener = factory.createServerSocket();
            } else {
                listener = new ServerSocket();
            }
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(uri.getPort()));
            return listener;
        } catch (Exception | Error error) {
            closeQuietly(listener);
            throw error;
        }
    }

    /**
     * Keeps its own listener variable so recovery can swap in a rebound socket without restarting
     * the loop.
     */
    private void runStreamAcceptLoop(ServerSocket initialListener, boolean webSocket, boolean ssl) {
        ServerSocket listener = initialListener;
        while (running) {
            try {
                Socket clientSocket = listener.accept();
                // Each accepted socket is handed off at once, so slow handshakes never hold up
                // accept.
                startAcceptedConnection(clientSocket, webSocket);
            } catch (Throwable error) {
                // After stop the close of the listener makes accept throw, so the loop exits
                // quietly.
                if (!running) return;
                reportListenerFailure(webSocket ? "WebSocket accept failed" : "TCP accept failed", error);
                listener = restoreStreamListener(listener, ssl, webSocket);
            }
        }
    }

    /**
     * Starts one named virtual thread per connection; the socket is closed when the handler ends,
     * and also here if the thread cannot be started, so it is not left open.
     */
    private void startAcceptedConnection(Socket clientSocket, boolean webSocket) {
        try {
            Thread.ofVirtual().name((webSocket ? "ws-" : "tcp-") + clientSocket.getRemoteSocketAddress())
                    .start(Log.wrap(() -> {
                        try {
                            if (webSocket) {
                                handleWebSocketConnection(clientSocket);
                            } else {
                                handleTcpConnection(clientSocket);
                            }
                        } catch (Throwable error) {
                            reportListenerFailure(webSocket ? "WebSocket connection error" : "TCP connection error", error);
                        } finally {
                            closeQuietly(clientSocket);
                        }
                    }));
        } catch (Throwable error) {
            closeQuietly(clientSocket);
            reportListenerFailure(webSocket ? "Failed to start WebSocket handler" : "Failed to start TCP handler",
                    error);
        }
    }

    // Rebind only after a listener that was closed unexpectedly. Failures that leave
    // the listener open just pause briefly and keep using it.
    private ServerSocket restoreStreamListener(ServerSocket failedListener, boolean ssl, boolean webSocket) {
        if (!failedListener.isClosed()) {
            pauseListenerRetry();
            return failedListener;
        }
        // Retries every 100 ms while running; on stop it returns the closed listener, whose next
        // accept then ends the loop.
        while (running) {
            try {
                ServerSocket replacement = openStreamListener(ssl);
                // stop may have run during the bind; the replacement is closed so nothing stays
                // bound after shutdown.
                if (!running) {
                    closeQuietly(replacement);
                    return failedListener;
                }
                // Installs the replacement only if the failed listener is still current, so a
                // listener taken by stop or swapped in elsewhere is never overwritten.
                if (serverSocket.compareAndSet(failedListener, replacement)) {
                    reportListenerRestored(webSocket ? "WebSocket" : "TCP", ssl);
                    return replacement;
                }
                closeQuietly(replacement);
                Closeable current = serverSocket.get();
                // Another path has already installed an open listener, so that one is adopted.
                if (current instanceof ServerSocket active && !active.isClosed()) return active;
            } catch (Throwable error) {
                reportListenerFailure(webSocket ? "WebSocket listener recovery failed" : "TCP listener recovery failed", error);
            }
            pauseListenerRetry();
        }
        return failedListener;
    }

    /**
     * Logging errors are swallowed so they cannot end the accept loop or recovery.
     */
    private void reportListenerRestored(String transport, boolean ssl) {
        try {
            Log.info(transport + " listener restored after unexpected close", "port", uri.getPort(), "ssl", ssl);
        } catch (Throwable ignored) {
        }
    }

    private static void reportListenerFailure(String message, Throwable error) {
        try {
            Log.error(message, error);
        } catch (Throwable ignored) {
        }
    }

    private static void pauseListenerRetry() {
        // Pauses 100 ms between attempts so a persistent failure does not spin.
        LockSupport.parkNanos(100_000_000L);
    }

    /**
     * Ignores null and swallows every Throwable, keeping cleanup from hiding the error that caused
     * it.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
