package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles TCP server connections for the NIO implementation.
 * This class is a {@link NioEventHandler} and a {@link FastMetaServer}.
 */
class NioTcpFastMetaServer<LT> implements FastMetaServer<LT>, NioEventHandler {

    private final NioReactor reactor;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final AFunction<MetaContext, LT> localApiFactory;
    private final ServerSocketChannel serverChannel;
    private final LNode logContext;
    private final Destroyer destroyer;

    // A thread-safe set to hold all active client connections
    private final Map<NioTcpConnection<LT>, Boolean> connections = new ConcurrentHashMap<>();

    NioTcpFastMetaServer(NioReactor reactor, URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        this.reactor = reactor;
        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;
        this.logContext = Log.of("serverUri", uri, "socket", "server nio");
        this.destroyer = new Destroyer("NioTcpFastMetaServer-" + uri.getPort());

        // Start the server
        try(var l = logContext.context()) {
            Log.info("Starting TCP server...");
            this.serverChannel = ServerSocketChannel.open();
            // Binding is synchronous, so a port already in use fails construction with a
            // RuntimeException. Registration only queues a task, so accepting starts once the
            // reactor runs it. ready() does not wait for that.
            this.serverChannel.bind(new InetSocketAddress(uri.getHost(), uri.getPort()));
            this.serverChannel.configureBlocking(false);
            // The destroyer owns the server channel and closes it in destroy.
            this.destroyer.add(serverChannel); // Add channel to destroyer

            // Register with the reactor for ACCEPT events
            // The server itself is the handler.
            reactor.register(serverChannel, SelectionKey.OP_ACCEPT, this);
            
            Log.info("TCP server started and listening");
        } catch (IOException e) {
            Log.error("Failed to start TCP server", e);
            throw new RuntimeException("Failed to start TCP server", e);
        }
    }

    @Override
    public AFuture ready() {
        // Server is ready as soon as it's registered.
        return AFuture.completed();
    }

    // =================================================================================
    // NioEventHandler Implementation
    // =================================================================================

    /**
     * (Implements {@link NioEventHandler})
     * Called by the {@link NioReactor} when the {@link ServerSocketChannel}
     * is OP_ACCEPT.
     */
    @Override
    public void handleEvent(SelectionKey key) {
        try (var l = logContext.context()) {
            if (key.isAcceptable()) {
                handleAccept();
            }
        }
    }

    /**
     * (Internal) Accepts a new client connection.
     * This runs on the reactor thread.
     */
    private void handleAccept() {
        try(var l = logContext.context()) {
            SocketChannel clientChannel = serverChannel.accept();
            // In non-blocking mode accept returns null when no connection is pending, for example
            // when another event already took it.
            if (clientChannel == null) {
                return; // No connection available
            }

            clientChannel.configureBlocking(false);
            Log.info("Accepted new connection", "remote", clientChannel.getRemoteAddress());

            // Create the connection handler for this new client
            NioTcpConnection<LT> connection = new NioTcpConnection<>(reactor, clientChannel, localApiMeta, localApiFactory, this::onConnectionClosed);
            // Tracked before registration. If registration finds the channel closed, the handler's
            // closeConnection reaches onConnectionClosed and removes this entry.
            connections.put(connection, true);

            // Register the new client channel for READ events.
            // The 'connection' object will be attached to the SelectionKey.
            reactor.register(clientChannel, SelectionKey.OP_READ, connection);

        } catch (Exception e) {
            // A failed accept is logged only. The server socket stays open and keeps listening.
            Log.warn("Failed to accept new connection", e);
            // Don't close the server socket for a single accept error
        }
    }

    /**
     * Callback from {@link NioTcpConnection} when it closes itself.
     */
    private void onConnectionClosed(NioTcpConnection<LT> connection) {
        // Use remove() which returns the value, so we can log it.
        if (connections.remove(connection) != null) {
            // remove returns null for a connection already gone, for example after destroy cleared
            // the map, so that case logs nothing.
            Log.info("Connection removed from server", connection.getLogContext());
        }
    }

    /**
     * (Implements {@link NioEventHandler})
     * This is called if the *server socket channel* fails.
     */
    @Override
    public void closeConnection(Exception e) {
        // This is an error on the main server socket.
        Log.error("Server socket failed, stopping server...", e, logContext);
        // Trigger a full destroy
        destroy(true);
    }


    /**
     * (Implements {@link FastMetaServer})
     * Stops the server and destroys all resources.
     */
    @Override
    public AFuture stop() {
        return destroy(false);
    }

    /**
     * (Implements {@link FastMetaServer})
     * Stops the server and destroys all resources.
     */
    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying TCP server...", logContext);
        
        // Close all tracked connections, then forget them
        connections.keySet().forEach(connection -> connection.closeConnection(null));
        connections.clear();
        
        // Close the server channel itself (via the destroyer)
        return destroyer.destroy(force);
    }

    @Override
    public Iterable<MetaContext> handlers() {
        return connections.keySet().stream().map(NioTcpConnection::getMetaContext).toList();
    }
}
