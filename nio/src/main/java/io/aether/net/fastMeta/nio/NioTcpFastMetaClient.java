/*
 * Keeps one reconnecting TCP client running on a NioReactor. Connect attempts run as reactor
 * tasks. A pending connect is registered for OP_CONNECT with this object as its handler, and a
 * finished socket is wrapped in a NioTcpConnection registered for OP_READ. Failures and lost
 * connections lead to scheduleReconnect, which reports the client as not writable and retries
 * after a growing delay on a daemon thread. All API calls read the current connection from an
 * AtomicReference; while it is empty, writes and flushes are cancelled and the getters return null
 * or a stub.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaClient;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

class NioTcpFastMetaClient<LT, RT extends RemoteApi> implements FastMetaClient<LT, RT>, NioEventHandler {

    // Constants for reconnection backoff
    private static final long INITIAL_RECONNECT_DELAY_MS = 300;
    /**
     * The delay starts at 300 ms and grows by 100 ms with each scheduled retry, up to 2000 ms, so
     * the delays run 300, 400, … and the 18th and later retries wait 2000 ms. The delay goes back
     * to 300 ms when a connection is established.
     */
    private static final long RECONNECT_DELAY_INCREMENT_MS = 100;
    private static final long MAX_RECONNECT_DELAY_MS = 2000;
    private long currentReconnectDelayMs = INITIAL_RECONNECT_DELAY_MS;

    private final NioReactor reactor;
    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final FastMetaApi<?, RT> remoteApiMeta;
    private final AFunction<RT, LT> localApiProvider;
    private final FastMetaNet.WritableConsumer writableConsumer;

    private final LNode logContext;
    private final Destroyer destroyer;

    /**
     * This is null while disconnected. onConnectionClosed clears it only with compareAndSet, so a
     * close reported by a connection that is no longer current is ignored.
     */
    private final AtomicReference<NioTcpConnection<LT, RT>> connection = new AtomicReference<>();
    private final ScheduledExecutorService reconnectScheduler;
    private volatile boolean active = true;
    /**
     * This holds the key of a connect that is still pending, so closeConnection and destroy can
     * cancel it and close its channel.
     */
    private volatile SelectionKey connectKey;

    NioTcpFastMetaClient(NioReactor reactor, URI uri, FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta, AFunction<RT, LT> localApiProvider, FastMetaNet.WritableConsumer writableConsumer) {
        this.reactor = reactor;
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;
        this.localApiProvider = localApiProvider;
        this.writableConsumer = writableConsumer;

        this.logContext = Log.of("clientUri", uri, "socket", "client nio");
        this.destroyer = new Destroyer("NioTcpFastMetaClient-" + uri.getPort());

        // The thread is a daemon so that pending retries do not keep the JVM alive. The Destroyer
        // shuts the scheduler down.
        this.reconnectScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            String threadName = "fastmeta-client-reconnect-" + uri.getPort();
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        destroyer.add((AutoCloseable) () -> reconnectScheduler.shutdownNow());

        tryConnect();
    }

    private void tryConnect() {
        if (!active) return;

        // The socket work runs on the reactor. active and connection are checked again because
        // either may change between scheduling the task and running it.
        reactor.addTask(() -> {
            if (!active || connection.get() != null) return;

            SocketChannel channel = null;
            try (LNode.AutoCloseable _l = logContext.context()) {
                Log.info("Attempting to connect...");
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                // connect returns true only when the socket connected at once. Otherwise the
                // connect is pending and must be completed by finishConnect after OP_CONNECT
                // fires.
                boolean connecting = channel.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));

                if (connecting) {
                    Log.info("Connected immediately");
                    finishConnection(channel);
                } else {
                    Log.trace("Connection pending...");
                    reactor.register(channel, SelectionKey.OP_CONNECT, this);
                }
            } catch (Exception e) {
                // The half-opened channel is closed before a new attempt is scheduled.
                if (channel != null) try { channel.close(); } catch (IOException ignored) {}
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        if (!active) return;

        // Every scheduled retry first tells the consumer that the client is not writable.
        writableConsumer.apply(false);

        // The current delay is used for this retry, and the next retry gets the increased delay.
        long delayToUse = currentReconnectDelayMs;
        currentReconnectDelayMs = Math.min(currentReconnectDelayMs + RECONNECT_DELAY_INCREMENT_MS, MAX_RECONNECT_DELAY_MS);

        Log.info("Scheduling reconnect...", logContext, "delayMs", delayToUse, "nextDelayMs", currentReconnectDelayMs);
        reconnectScheduler.schedule(this::tryConnect, delayToUse, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handleEvent(SelectionKey key) {
        try (LNode.AutoCloseable _l = logContext.context()) {
            // The key is stored before the validity check so that closeConnection can still cancel
            // it.
            this.connectKey = key;
            if (!key.isValid()) return;

            if (key.isConnectable()) {
                SocketChannel channel = (SocketChannel) key.channel();
                try {
                    // finishConnect returns false while the connect is still pending. The key then
                    // stays registered and the event arrives again later.
                    if (channel.finishConnect()) {
                        // Clearing the interest set stops further OP_CONNECT events before the
                        // channel is registered for OP_READ with the connection.
                        key.interestOps(0);
                        this.connectKey = null;
                        finishConnection(channel);
                    }
                } catch (Exception e) {
                    Log.warn("Failed to finish connection", e, logContext);
                    // closeConnection cancels the key, closes the channel and schedules a
                    // reconnect.
                    closeConnection(e);
                }
            }
        }
    }

    private void finishConnection(SocketChannel channel) {
        try (LNode.AutoCloseable _l = logContext.context()) {
            Log.info("Connection established", "local", channel.getLocalAddress());

            currentReconnectDelayMs = INITIAL_RECONNECT_DELAY_MS;

            NioTcpConnection<LT, RT> conn = new NioTcpConnection<>(reactor, channel, localApiMeta, remoteApiMeta, this::onConnectionClosed);

            // The local API is built from the remote proxy and set on the connection before it is
            // registered for reads.
            LT localApi = localApiProvider.apply(conn.getRemoteApi());
            conn.setLocalApi(localApi);

            NioTcpConnection<LT, RT> oldConn = connection.getAndSet(conn);
            if (oldConn != null) {
                Log.warn("Replacing an existing connection unexpectedly.");
                // The old connection is taken out of the Destroyer before it is destroyed. Its
                // close callback then fails the compareAndSet and does not trigger a reconnect.
                destroyer.remove(oldConn);
                oldConn.destroy(true);
            }
            // The Destroyer now owns the connection, so destroying the client also destroys it.
            destroyer.add(conn);

            writableConsumer.apply(true);

            reactor.register(channel, SelectionKey.OP_READ, conn);

        } catch (Exception e) {
            Log.error("Failed to finalize connection setup", e);
            // Setup failed after connecting, so the socket is closed and the normal backoff retry
            // is used.
            try { channel.close(); } catch (IOException ignored) {}
            scheduleReconnect();
        }
    }

    private void onConnectionClosed(NioTcpConnection<LT, RT> closedConn) {
        if (connection.compareAndSet(closedConn, null)) {
            Log.warn("Client connection lost", logContext);
            scheduleReconnect();
        }
    }

    @Override
    public void closeConnection(Exception e) {
        // The key is cleared so that a later call finds no pending connect to close.
        final SelectionKey key = this.connectKey;
        this.connectKey = null;

        if (key != null) {
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {
                Log.warn("Error closing channel during connect failure", ex, logContext);
            }
        }

        // A reconnect is scheduled even when no connect was pending.
        scheduleReconnect();
    }

    @Override
    public void flush(AFuture sendFuture) {
        NioTcpConnection<LT, RT> conn = connection.get();
        if (conn != null) {
            conn.getMetaContext().flush(sendFuture);
        } else {
            // With no connection the future is cancelled, not queued.
            sendFuture.tryCancel();
        }
    }

    @Override
    public void read() {}

    @Override
    public void stopRead() {}

    @Override
    public AFuture write(byte[] data) {
        NioTcpConnection<LT, RT> conn = connection.get();
        return conn != null ? conn.write(data) : AFuture.canceled();
    }

    @Override
    public LT getLocalApi() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return conn != null ? conn.getLocalApi() : null;
    }

    @Override
    public RT getRemoteApi() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return conn != null ? conn.getRemoteApi() : null;
    }

    @Override
    public boolean isWritable() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return conn != null && conn.isWritable();
    }

    @Override
    public FastFutureContext getMetaContext() {
        NioTcpConnection<LT, RT> conn = connection.get();
        // While disconnected, callers get FastFutureContext.STUB instead of null.
        return conn != null ? conn.getMetaContext() : FastFutureContext.STUB;
    }

    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying client", logContext);
        // active is cleared first so that queued connect tasks and scheduled retries return early.
        active = false;
        final SelectionKey key = this.connectKey;
        this.connectKey = null;
        if (key != null) {
            // The pending key is cancelled on the reactor, the same place where it was registered.
            reactor.addTask(() -> {
                key.cancel();
                try {
                    key.channel().close();
                } catch (IOException ignored) {}
            });
        }
        return destroyer.destroy(force);
    }
}
