/*
 * Provides the NIO network backend and installs one instance as the global FastMetaNet.INSTANCE
 * when the class initializes. The constructor opens a selector reactor and runs it on its own
 * daemon thread, which every server made here shares for channel registration and event dispatch.
 * Each TCP server from makeServer, plus a hook that stops the reactor, is added to one destroyer,
 * so close() tears down servers and reactor together. Only the "tcp" scheme produces a server;
 * other schemes throw.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Destroyable;

import java.io.IOException;
import java.net.URI;
import java.util.function.Supplier;

/**
 * NIO-based implementation of {@link FastMetaNet}.
 */
public class NioFastMetaNet implements FastMetaNet, AutoCloseable {

    /**
     * Shared by every server this instance creates; its run loop executes on reactorThread.
     */
    private final NioReactor reactor;
    private final Thread reactorThread;
    private final Destroyer destroyer = new Destroyer("NioFastMetaNet");

    /**
     * <h3>Global initialization:</h3>
     * Registers this implementation as the global singleton.
     */
    static {
        // Building the instance starts the reactor thread, so merely initializing this class
        // spawns a thread.
        FastMetaNet.INSTANCE.set(new NioFastMetaNet());
        Log.info("NioFastMetaNet registered as FastMetaNet.INSTANCE");
    }

    public NioFastMetaNet() {
        try {
            this.reactor = new NioReactor();
            this.reactorThread = new Thread(reactor, "fastmeta-nio-reactor");
            // Daemon, so a running reactor does not keep the JVM alive when close() is never
            // called.
            reactorThread.setDaemon(true);
            reactorThread.start();
            Log.info("NIO Reactor thread started");

            // Register reactor shutdown hook
            addReactorShutdownHook();

        } catch (IOException e) {
            Log.error("Failed to initialize NIO Reactor", e);
            // Wrapped unchecked; when reached from the static initializer it surfaces to callers
            // as ExceptionInInitializerError.
            throw new RuntimeException("Failed to initialize NIO Reactor", e);
        }
    }

    @Override
    public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        return null;
    }

    @Override
    public <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
        // Delegates to the four-argument overload with a null context factory.
        return makeServer(uri, localApiMeta, localApiFactory, null);
    }

    private void addReactorShutdownHook() {
        destroyer.add(new Destroyable() {
            @Override
            public AFuture destroy(boolean force) {
                Log.info("NioReactor stopping...");
                // stop() clears the running flag and wakes the selector so the loop exits and
                // closes the selector and all attached handlers.
                reactor.stop();
                try {
                    // Waits at most 2000 ms, so destroy can complete while the reactor thread is
                    // still finishing.
                    reactorThread.join(2000);
                } catch (InterruptedException e) {
                    Log.warn("Interrupted while waiting for reactor shutdown", e);
                    // Restores the interrupt flag that join cleared, so the calling thread still
                    // sees the interruption.
                    Thread.currentThread().interrupt();
                }
                return AFuture.completed();
            }

            @Override
            public String toString() {
                return "NioReactor-Shutdown";
            }
        });
    }

    @Override
    public void close() {
        Log.info("Shutting down NioFastMetaNet...");
        // Non-forced destroy of everything registered: the reactor hook and every server added by
        // makeServer.
        destroyer.destroy(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <LT, RT extends RemoteApi> RT makeClient(URI remote, FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta, LT localApi) {
        throw new UnsupportedOperationException("NIO client not yet migrated");
    }

    @Override
    public <LT> MetaContext makeClient(URI remote, FastMetaApi<LT, ?> localApiMeta, LT localApi) {
        throw new UnsupportedOperationException("NIO client not yet migrated");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <LT> FastMetaServer<LT> makeServer(URI uri,
                                              FastMetaApi<LT, ?> localApiMeta,
                                              AFunction<MetaContext, LT> localApiFactory,
                                              Supplier<MetaContext> contextFactory) {

        Log.info("Creating FastMeta server", "uri", uri);

        // Switching on a null scheme (a relative URI) throws NullPointerException rather than
        // reaching default.
        return switch (uri.getScheme()) {
            case "tcp" -> {
                var tcpServer = new NioTcpFastMetaServer<>(
                        reactor, uri, localApiMeta, localApiFactory
                );
                // Registering here ties the server's lifetime to close() on this instance.
                destroyer.add(tcpServer);
                yield tcpServer;
            }
            case "udp" -> {
                Log.error("UDP server is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("UDP server not yet implemented");
            }
            case "ws" -> {
                Log.error("WebSocket (ws) server is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("WebSocket server not yet implemented");
            }
            default -> {
                Log.error("Unsupported server URI scheme", "scheme", uri.getScheme(), "uri", uri);
                throw new IllegalArgumentException("Unsupported scheme: " + uri.getScheme());
            }
        };
    }
}
