/*
 * Runs a FastMeta server on the port of a URI. Depending on the scheme, it serves raw TCP frames,
 * TLS ("https"), WebSocket ("ws"), WebSocket over TLS ("wss") or UDP, and gives each peer a
 * NettyServerConnectionHandler built from the local API meta and factory. The constructor starts
 * an asynchronous bind, and ready() resolves when that bind finishes. A failed bind calls
 * destroy(true). TCP connections live in a concurrent map and leave it through a close callback.
 * UDP peers are kept by sender address in the inner handler and pruned by a periodic idle check.
 * destroy closes the connections, then the listening channel, then releases the shared net
 * resources.
 */
package io.aether.net.fastMeta.netty;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.ConnectionFilter;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueueDatagramChannel;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.cors.CorsConfig;
import io.netty.handler.codec.http.cors.CorsConfigBuilder;
import io.netty.handler.codec.http.cors.CorsHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * LT is the local API type that localApiFactory creates from a MetaContext, one instance per
 * accepted connection.
 */
class NettyFastMetaServer<LT> implements FastMetaServer<LT> {

    /**
     * Static, so it is shared by every server in the JVM. It is incremented only for accepted
     * TCP/WebSocket channels, to give each one a unique "socket_connection_id" in its log context.
     */
    static final AtomicLong connectionCounter = new AtomicLong();
    final FastMetaApi<LT, ?> localApiMeta;
    private final LNode logContext;
    private final ChannelFuture bindFuture;
    /**
     * Completed by the bind listener on success, or failed with the bind cause; ready() returns
     * this same instance.
     */
    private final AFuture readyFuture = AFuture.make();
    private final boolean isUdp;
    private final NettyFastMetaNet nettyNet;
    private final ConnectionFilter connectionFilter;
    /**
     * Used as a concurrent set, so the value is always true. Entries are added at the end of
     * initChannel and removed in onConnectionClosed. It is read from event-loop threads and from
     * destroy/handlers.
     */
    private final Map<NettyServerConnectionHandler<LT>, Boolean> tcpConnections = new ConcurrentHashMap<>();
    /**
     * Non-null only for the "wss" and "https" schemes, and it is built before startTcpServer runs.
     */
    private final SslContext sslContext;
    private final AFunction<MetaContext, LT> localApiFactory;
    /**
     * Assigned only for UDP servers, inside startUdpServer before the bind starts.
     */
    private UdpServerHandler udpHandler;
    private ScheduledFuture<?> udpCleanupTask;

    NettyFastMetaServer(NettyFastMetaNet nettyNet, URI uri, FastMetaApi<LT, ?> localApiMeta, ConnectionFilter connectionFilter, AFunction<MetaContext, LT> localApiFactory) {
        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;
        this.nettyNet = nettyNet;
        this.connectionFilter = connectionFilter;

        this.logContext = Log.of("uri", uri, "socket", "server netty");

        // Determine protocol
        String scheme = uri.getScheme();
        // Scheme checks ignore case. Any scheme other than "udp" takes the TCP path, where
        // "ws"/"wss" add the WebSocket layers.
        this.isUdp = "udp".equalsIgnoreCase(scheme);
        if ("wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            this.sslContext = LocalSslManager.buildSslContext(uri);
        } else {
            this.sslContext = null;
        }
        
        // Start server (TCP or UDP)
        if (isUdp) {
            this.bindFuture = startUdpServer(uri);
            
            // UDP cleanup task: check connections every 10 seconds
            this.udpCleanupTask = nettyNet.getWorkerGroup().scheduleAtFixedRate(() -> {
                 if (udpHandler == null) return;
                 
                 final long now = System.currentTimeMillis();
                 final long timeoutMs = 60_000; // 60 seconds idle timeout for UDP
                 udpHandler.udpConnections.forEach((addr, conn) -> {
                    if (now - conn.lastActivityTime > timeoutMs) {
                        // ConcurrentHashMap.forEach tolerates entries being removed while it
                        // iterates, so destroying a connection here does not break the loop.
                        conn.destroy(true);
                    }
                 });
            }, 10, 10, TimeUnit.SECONDS);

        } else {
            this.bindFuture = startTcpServer(uri);
        }

        // Handle binding success or failure asynchronously
        this.bindFuture.addListener(future -> {
            if (future.isSuccess()) {
                logContext.info("Server bound successfully");
                readyFuture.done();
            } else {
                logContext.error("Server bind failed", future.cause());
                readyFuture.tryError(future.cause());
                destroy(true);
            }
        });
    }

    @Override
    public AFuture ready() {
        return readyFuture;
    }

    private ChannelFuture startTcpServer(URI uri) {
        try (LNode.AutoCloseable scope = logContext.context()) {
            // Only "ws" and "wss" add the HTTP/WebSocket layers. "https" gets TLS directly over
            // FastMeta frames.
            boolean isWebSocket = "ws".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme());
            
            if ("wss".equalsIgnoreCase(uri.getScheme()) && this.sslContext == null) {
                throw new RuntimeException("WSS requested but SSL Context is null.");
            }
            
            String protocol = isWebSocket ? "WebSocket" : "TCP";
            Log.info("Starting Netty $protocol server (Async Bind)...", "protocol", protocol);

            ServerBootstrap b = new ServerBootstrap();
            // The boss group accepts sockets and the worker group serves them. Parent and child
            // channels both use unpooled heap buffers (false = prefer heap). Up to 128 pending
            // connections are queued, and child sockets get keep-alive and no Nagle delay.
            b.group(nettyNet.getBossGroup(), nettyNet.getWorkerGroup())
                    .channel(nettyNet.getServerChannelClass())
                    .option(ChannelOption.ALLOCATOR, new UnpooledByteBufAllocator(false))
                    .childOption(ChannelOption.ALLOCATOR, new UnpooledByteBufAllocator(false))
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) {
                            // Added first, so the filter sees each new channel before the TLS and
                            // codec handlers.
                            if (connectionFilter != null) {
                                ch.pipeline().addLast("connFilter", new TcpConnectionFilterHandler(NettyFastMetaServer.this, connectionFilter, isWebSocket));
                            }
                            
                            // Each channel gets a log node with its remote address and a fresh
                            // counter id. The try-with-resources keeps that node as the current
                            // log context only while the pipeline is being built.
                            try (LNode.AutoCloseable currentFor = logContext
                                    .add("remote", ch.remoteAddress(), "socket_connection_id", connectionCounter.incrementAndGet())
                                    .context()) {
                                NettyServerConnectionHandler<LT> connectionHandler = new NettyServerConnectionHandler<>(
                                        ch, 
                                        currentFor.node(), 
                                        localApiMeta, 
                                        localApiFactory,
                                        NettyFastMetaServer.this::onConnectionClosed
                                );

                                // TLS sits right after the filter, so every handler added later
                                // works on plaintext.
                                if (sslContext != null) {
                                    ch.pipeline().addLast("ssl", sslContext.newHandler(ch.alloc()));
                                }
                                
                                // Inbound order: HTTP codec, aggregator (requests up to 256 * 1024
                                // = 262144 bytes), CORS, WebSocket handshake, binary frame to
                                // ByteBuf, FastMeta frame decoder, connection handler. Outbound
                                // writes from the handler go the reverse way: frame encoder, then
                                // ByteBuf wrapped into a binary frame, then the WebSocket and HTTP
                                // layers.
                                if (isWebSocket) {
                                    ch.pipeline().addLast(new HttpServerCodec());
                                    ch.pipeline().addLast(new HttpObjectAggregator(256 * 1024));
                                    
                                    // Allows any origin, including the "null" origin, with
                                    // credentials and any request header. Allowed methods are
                                    // given as an empty array.
                                    CorsConfig corsConfig = CorsConfigBuilder.forAnyOrigin()
                                        .allowNullOrigin()
                                        .allowCredentials()
                                        .allowedRequestHeaders("*")
                                        .allowedRequestMethods(new HttpMethod[0])
                                        .build();
                                    ch.pipeline().addLast(new CorsHandler(corsConfig));

                                    // With checkStartsWith false, only the exact path "/" is
                                    // upgraded. Extensions are allowed, and pong frames are passed
                                    // on instead of dropped.
                                    WebSocketServerProtocolConfig wsConfig = WebSocketServerProtocolConfig.newBuilder()
                                            .websocketPath("/")
                                            .checkStartsWith(false)
                                            .allowExtensions(true)
                                            .dropPongFrames(false)
                                            .build();
                                    ch.pipeline().addLast(new WebSocketServerProtocolHandler(wsConfig));

                                    // Matches only BinaryWebSocketFrame, and other frames pass
                                    // through unchanged. The content is retained because the
                                    // decoder releases the frame after decode, and the extracted
                                    // buffer must outlive it.
                                    ch.pipeline().addLast("ws_to_buf_decoder", new MessageToMessageDecoder<BinaryWebSocketFrame>() {
                                        @Override
                                        protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame msg, List<Object> out) {
                                            out.add(msg.content().retain());
                                        }
                                    });
                                    
                                    // The frame decoder gets the raw binary payloads, so message
                                    // framing is the same as in the plain TCP branch.
                                    ch.pipeline().addLast("frameDecoder", new FastMetaFrameDecoder());

                                    // The encoder releases the ByteBuf after encode, so retain()
                                    // keeps it alive inside the new frame.
                                    ch.pipeline().addLast("buf_to_ws_encoder", new MessageToMessageEncoder<ByteBuf>() {
                                        @Override
                                        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
                                            out.add(new BinaryWebSocketFrame(msg.retain()));
                                        }
                                    });
                                    // Placed after buf_to_ws_encoder because outbound messages
                                    // travel from the tail toward the head. A write from the
                                    // handler is therefore framed first and wrapped second.
                                    ch.pipeline().addLast("frameEncoder", new FastMetaFrameEncoder());

                                    ch.pipeline().addLast("handler", connectionHandler);
                                } else {
                                    ch.pipeline().addLast("frameDecoder", new FastMetaFrameDecoder());
                                    ch.pipeline().addLast("frameEncoder", new FastMetaFrameEncoder());
                                    ch.pipeline().addLast("handler", connectionHandler);
                                }

                                // The connection is registered only after the whole pipeline has
                                // been built. If any step throws, the channel is closed and never
                                // enters the map.
                                tcpConnections.put(connectionHandler, true);
                            } catch (Exception e) {
                                Log.warn("Failed to initialize new connection pipeline", e);
                                ch.close();
                            }
                        }
                    });

            // Binds only a port, so the server listens on the wildcard address of every local
            // interface. The returned future completes later.
            return b.bind(uri.getPort());

        } catch (Exception e) {
            // Setup errors are rethrown, so the constructor fails instead of returning a server
            // whose ready() never completes.
            Log.error("Failed to init Netty TCP bootstrap", e);
            throw new RuntimeException("Failed to init Netty TCP bootstrap", e);
        }
    }

    private ChannelFuture startUdpServer(URI uri) {
        try (LNode.AutoCloseable scope = logContext.context()) {
            Log.info("Starting Netty UDP server (Async Bind)...");

            // One handler and one datagram channel serve all UDP peers. The handler tells peers
            // apart by sender address.
            this.udpHandler = new UdpServerHandler(localApiMeta, localApiFactory);
            
            Bootstrap b = new Bootstrap();
            b.group(nettyNet.getWorkerGroup())
                    .channel(getDatagramChannelClass())
                    .option(ChannelOption.ALLOCATOR, new UnpooledByteBufAllocator(false))
                    .option(ChannelOption.SO_BROADCAST, false)
                    .handler(udpHandler);
            
            return b.bind(uri.getPort());

        } catch (Exception e) {
            Log.error("Failed to init Netty UDP bootstrap", e);
            throw new RuntimeException("Failed to init Netty UDP bootstrap", e);
        }
    }
    
    /**
     * Chooses the datagram transport that matches the socket transport the net uses: epoll for
     * epoll, kqueue for kqueue, and NIO otherwise.
     */
    private Class<? extends DatagramChannel> getDatagramChannelClass() {
         Class<? extends Channel> clientChannelClass = nettyNet.getClientChannelClass();
         
         if (clientChannelClass == EpollSocketChannel.class) {
             return EpollDatagramChannel.class;
         }
         if (clientChannelClass == KQueueSocketChannel.class) {
             return KQueueDatagramChannel.class;
         }
         return NioDatagramChannel.class;
    }

    /**
     * The remove returns non-null only the first time, so a connection is logged once even if the
     * callback fires again. UDP connections also reach this method but are never in
     * tcpConnections, so nothing happens for them.
     */
    private void onConnectionClosed(NettyServerConnectionHandler<LT> connection) {
        if (tcpConnections.remove(connection) != null) {
             connection.getLogContext().info("TCP connection removed from server"); 
        }
    }

    @Override
    public AFuture stop() {
        // A graceful stop is simply a non-forced destroy.
        return destroy(false);
    }

    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying Netty server...", "isUdp", isUdp);
        final AFuture res = AFuture.make();
        
        // 1. Destroy all active connections
        for (NettyServerConnectionHandler<LT> conn : new HashSet<>(tcpConnections.keySet())) {
            conn.destroy(force);
        }
        
        if (isUdp && udpHandler != null) {
            // cancel(false) lets a running cleanup pass finish, and the remaining UDP peers are
            // then destroyed with force.
            udpCleanupTask.cancel(false);
            udpHandler.clearConnections();
        } else {
            tcpConnections.clear();
        }

        // 2. Close the server listening channel
        if (bindFuture != null) {
            // res completes only when the close of the listening channel finishes, with the close
            // failure as its error if there is one.
            bindFuture.channel().close().addListener(future -> {
                if (future.isSuccess()) {
                    Log.info("Netty server socket closed");
                    res.tryDone();
                } else {
                    Log.warn("Error closing Netty server socket", future.cause());
                    res.tryError(future.cause());
                }
            });
        } else {
            res.tryDone();
        }

        // 3. Release shared resources
        res.to(() -> {
            // Registered on res, so the shared net resources are handled only after the listening
            // socket's close has been settled.
            nettyNet.releaseSharedResources();
            Log.debug("Netty server destroy complete, released resources.");
        });
        
        return res;
    }

    @Override
    public Iterable<MetaContext> handlers() {
        // Returns a new set of MetaContexts built at call time, so later connects or disconnects
        // do not change it.
        Set<MetaContext> set = new HashSet<>();
        
        if (isUdp) {
            if (udpHandler != null) {
                set.addAll(udpHandler.getConnections().stream().map(NettyServerConnectionHandler::getMetaContext).toList());
            }
        } else {
            set.addAll(tcpConnections.keySet().stream().map(NettyServerConnectionHandler::getMetaContext).toList());
        }
        return set;
    }

    public URI toUri(SocketAddress address, String scheme) {
        try {
            if (address instanceof InetSocketAddress inet) {
                return new URI(scheme, null, inet.getHostString(), inet.getPort(), null, null, null);
            }
            return new URI(scheme + "://unknown"); 
        } catch (Exception e) {
            return null;
        }
    }

    // --- Inner UDP Handler ---
    
    private class UdpServerHandler extends ChannelInboundHandlerAdapter {
        /**
         * Holds one connection per sender address and port. Entries are added on the first valid
         * datagram and removed through onUdpConnectionClosed.
         */
        private final Map<SocketAddress, NettyServerConnectionHandler<LT>> udpConnections = new ConcurrentHashMap<>();
        private final FastMetaApi<LT, ?> localApiMeta;
        private final AFunction<MetaContext, LT> localApiFactory;
        /**
         * Captured when the handler joins the pipeline. Every UDP connection writes back through
         * this single shared context of the datagram channel.
         */
        private ChannelHandlerContext mainCtx;
        
        UdpServerHandler(FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
            this.localApiMeta = localApiMeta;
            this.localApiFactory = localApiFactory;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            this.mainCtx = ctx;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof DatagramPacket packet) {
                ByteBuf content = packet.content();
                SocketAddress sender = packet.sender();

                try (LNode.AutoCloseable connectionLogContext = logContext.add("remote", sender).context()) {
                    // Empty datagrams are dropped before the command byte is read.
                    if (content.readableBytes() < 1) return;
                    
                    // Peek at the command byte without advancing reader index
                    int commandId = content.getUnsignedByte(content.readerIndex());
                    
                    // A datagram whose first byte is not a known command is dropped before any
                    // lookup, so stray traffic never creates per-peer state.
                    if (!localApiMeta.isValidCommand(commandId)) {
                        return; 
                    }

                    NettyServerConnectionHandler<LT> conn = udpConnections.get(sender);
                    if (conn == null) {
                        if (connectionFilter != null && !connectionFilter.accept(toUri(sender, "udp"), null)) return;
                        conn = new NettyServerConnectionHandler<>(
                            mainCtx,
                            sender,
                            connectionLogContext.node(),
                            localApiMeta,
                            localApiFactory, 
                            this::onUdpConnectionClosed
                        );
                        // udpInit runs before the connection is published in the map, so later
                        // datagrams from this sender find it already initialised.
                        conn.udpInit();
                        udpConnections.put(sender, conn);
                    }

                    // Pass the valid buffer to the per-connection handler
                    conn.channelRead(ctx, content.retain());
                    
                } catch (Exception e) {
                    Log.error("Error processing UDP datagram", e);
                } finally {
                    // Runs on every path, including the early returns, and releases the packet's
                    // own reference. The extra retain taken before passing content on is what
                    // keeps the buffer alive for the connection.
                    packet.release();
                }
            }
        }
        
        /**
         * Removes by address first, then goes through the server's common removal path.
         */
        private void onUdpConnectionClosed(SocketAddress remoteAddress, NettyServerConnectionHandler<LT> connection) {
             udpConnections.remove(remoteAddress);
             onConnectionClosed(connection);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Log.warn("Netty UDP server handler exception", cause);
        }

        public Collection<NettyServerConnectionHandler<LT>> getConnections() {
            // Returns a copy, so callers can destroy connections while those connections remove
            // themselves from the live map.
            return new HashSet<>(udpConnections.values());
        }
        
        public void clearConnections() {
            // Each connection is force-destroyed, and the map is then cleared in case some close
            // callbacks did not remove their entries.
            getConnections().forEach(conn -> conn.destroy(true));
            udpConnections.clear();
        }
    }
}
