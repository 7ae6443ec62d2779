/*
 * Keeps one client connection to the URI over TCP, WebSocket (ws, or wss over TLS) or UDP. After
 * each failure or close it reconnects one second later, until close() is called. Remote-API calls
 * collect in a MetaContextBase, and handleFlush drains them into one byte array and writes it to
 * the current channel. Inbound payloads go to localApiMeta.makeLocal, then any replies are
 * flushed. ctx and active are the shared state: connection callbacks set and clear ctx, while
 * handleFlush and close() read it.
 */
package io.aether.net.fastMeta.netty;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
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
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One instance is added to the pipeline of every channel that reconnects create, and Netty permits
 * that only for handlers marked Sharable.
 */
@ChannelHandler.Sharable
class NettyFastMetaClient<LT, RT extends RemoteApi> extends ChannelInboundHandlerAdapter {
    /**
     * A fixed delay with no backoff between a failed or lost connection and the next attempt.
     */
    private static final int RECONNECT_DELAY_SECONDS = 1;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * On stream transports, a connection with no inbound data for 30 seconds is closed by
     * ReadTimeoutHandler, which leads to a reconnect.
     */
    private static final int READ_TIMEOUT_SECONDS = 30;

    private final boolean isWebSocket;
    private final NettyFastMetaNet nettyNet;
    private final URI uri;
    private final boolean isUdp;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final LNode logContext;
    private final Bootstrap bootstrap;
    private final MetaContextBase context;
    private final LT localApi;
    private final SslContext sslContext;

    /**
     * Set in channelActive, or after the WebSocket upgrade, and cleared in channelInactive. While
     * it is null, handleFlush leaves queued calls in the context.
     */
    private volatile ChannelHandlerContext ctx;
    /**
     * Cleared only by close(). tryConnect, scheduleReconnect and handleFlush all check it.
     */
    private volatile boolean active = true;

    NettyFastMetaClient(NettyFastMetaNet nettyNet, URI uri,
                        FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta, LT localApi) {
        this.nettyNet = nettyNet;
        this.uri = uri;
        // The scheme picks the transport: udp, ws or wss, and any other scheme takes the plain TCP
        // path.
        this.isUdp = "udp".equals(uri.getScheme());
        this.localApiMeta = localApiMeta;
        this.logContext = Log.of("uri", uri, "socket", "client netty");
        this.isWebSocket = "ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
        this.sslContext = buildSslContext(uri);

        // Every flush requested through the context ends up in handleFlush.
        this.context = new MetaContextBase() {
            @Override
            public void flush(AFuture sendFuture) {
                handleFlush(sendFuture);
            }
        };
        // Done before connecting, so remote calls made before the channel is up wait in the
        // context until channelActive flushes them.
        remoteApiMeta.makeRemote(this.context);
        this.localApi = localApi;
        this.context.localApi = localApi;

        bootstrap = new Bootstrap();
        bootstrap.group(nettyNet.getWorkerGroup());

        // UDP has no frame decoder, encoder or read timeout, so each datagram's content reaches
        // channelRead as one whole payload.
        if(isUdp) {
            var datagramChannelClass = getDatagramChannelClass();
            bootstrap.channel(datagramChannelClass)
                    .handler(new ChannelInitializer<DatagramChannel>() {
                        @Override
                        protected void initChannel(DatagramChannel ch) {
                            ch.pipeline().addLast("handler", NettyFastMetaClient.this);
                        }
                    });
        }else {
            // Heap buffers from an unpooled allocator, with keepalive, a 5-second connect timeout
            // and Nagle off for the stream transports.
            bootstrap.channel(nettyNet.getClientChannelClass())
                    .option(ChannelOption.ALLOCATOR, new UnpooledByteBufAllocator(false))
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Added first so that any inbound bytes, including TLS records and the
                            // handshake, reset the timer.
                            ch.pipeline().addLast("readTimeout", new ReadTimeoutHandler(READ_TIMEOUT_SECONDS));

                            if (sslContext != null) {
                                // Placed ahead of the HTTP codec so that all WebSocket traffic
                                // passes through TLS; only wss sets sslContext.
                                ch.pipeline().addLast("ssl", sslContext.newHandler(ch.alloc(), uri.getHost(), uri.getPort()));
                            }

                            if (isWebSocket) {
                                try (var ignored = logContext.context()) {
                                    var handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                                            uri, WebSocketVersion.V13, null, true, new DefaultHttpHeaders());
                                    // The handshake handler does not pass channelActive or
                                    // channelInactive on. These callbacks are the client's only
                                    // notice, so ctx is set only after the upgrade succeeds. The
                                    // close callback reconnects whether or not the upgrade did.
                                    var handshakerHandler = new NettyWebSocketClientHandshakerHandler(handshaker, logContext, ctx -> NettyFastMetaClient.this.channelActive(ctx), () -> {
                                        if (NettyFastMetaClient.this.ctx != null) NettyFastMetaClient.this.channelInactive(NettyFastMetaClient.this.ctx);
                                        else scheduleReconnect();
                                    });
                                    // The aggregator joins the handshake response, with up to 8192
                                    // bytes of body, into one FullHttpResponse for the handshake
                                    // handler.
                                    ch.pipeline().addLast(new HttpClientCodec(),
                                            new HttpObjectAggregator(8192),
                                            handshakerHandler);
                                    // After the upgrade, inbound data flows from WebSocket frame
                                    // to its content to FastMeta frames. The content is retained
                                    // because the decoder releases the frame once decode returns.
                                    ch.pipeline().addLast("ws_to_buf_decoder", new MessageToMessageDecoder<BinaryWebSocketFrame>() {
                                        @Override
                                        protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame msg, List<Object> out) {
                                            out.add(msg.content().retain());
                                        }
                                    });
                                    // Length prefixes are still used inside WebSocket messages,
                                    // and since the decoder accumulates bytes, a frame may span
                                    // several binary messages.
                                    ch.pipeline().addLast("frameDecoder", new FastMetaFrameDecoder());

                                    // Writes from the pipeline tail pass frameEncoder first, then
                                    // this wrapper, then the HTTP codec. retain keeps the buffer
                                    // alive after the encoder releases msg.
                                    ch.pipeline().addLast("buf_to_ws_encoder", new MessageToMessageEncoder<ByteBuf>() {
                                        @Override
                                        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
                                            out.add(new BinaryWebSocketFrame(msg.retain()));
                                        }
                                    });
                                    ch.pipeline().addLast("frameEncoder", new FastMetaFrameEncoder());
                                    ch.pipeline().addLast("handler", NettyFastMetaClient.this);
                                }
                            } else {
                                // Plain TCP: inbound bytes are split by the length prefix, and
                                // writes pass through FastMetaFrameEncoder.
                                ch.pipeline().addLast("frameDecoder", new FastMetaFrameDecoder());
                                ch.pipeline().addLast("frameEncoder", new FastMetaFrameEncoder());
                                ch.pipeline().addLast("handler", NettyFastMetaClient.this);
                            }
                        }
                    });
        }

        // Connecting starts inside the constructor, so all of the bootstrap setup above has to be
        // complete first.
        tryConnect();
    }

    public MetaContext getMetaContext() {
        return context;
    }

    /**
     * Stops reconnecting, then closes the live connection, if any.
     */
    public void close() {
        // Cleared before closing, so the channelInactive that follows finds active false and
        // schedules no reconnect.
        active = false;
        if (ctx != null) {
            ctx.close();
        }
    }

    private SslContext buildSslContext(URI uri) {
        // Only wss gets TLS, with the builder's default client settings. A build failure aborts
        // construction of the client.
        if ("wss".equals(uri.getScheme())) {
            try {
                return SslContextBuilder.forClient().build();
            } catch (Exception e) {
                Log.error("Failed to create Client SSL Context", e);
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private Class<? extends DatagramChannel> getDatagramChannelClass() {
        var clientChannelClass = nettyNet.getClientChannelClass();

        // Picks the datagram class of the same transport family as the configured socket class,
        // because epoll and kqueue channels need a matching event loop group. Any other class
        // falls back to NIO.
        if (clientChannelClass == EpollSocketChannel.class) {
            return EpollDatagramChannel.class;
        } else if (clientChannelClass == KQueueSocketChannel.class) {
            return KQueueDatagramChannel.class;
        } else {
            return NioDatagramChannel.class;
        }
    }

    private void tryConnect() {
        // Also stops a reconnect that was scheduled before close() ran.
        if (!active) return;

        try (var ignored = logContext.context()) {
            Log.info("Attempting to connect...", "host", uri.getHost(), "port", uri.getPort());
            // Asynchronous. Success only logs, because ctx is set later by channelActive or the
            // handshake callback; failure schedules the next attempt.
            bootstrap.connect(uri.getHost(), uri.getPort()).addListener(connectFuture -> {
                var future = (ChannelFuture) connectFuture;
                try (var ignored2 = logContext.context()) {
                    if (future.isSuccess()) {
                        Log.info("Connection established", "local", future.channel().localAddress());
                    } else {
                        Log.warn("Connection attempt failed", "cause", future.cause().getMessage());
                        scheduleReconnect();
                    }
                }
            });
        }
    }

    private void scheduleReconnect() {
        if (!active) return;

        try (var ignored = logContext.context()) {
            Log.info("Scheduling reconnect...", "delaySeconds", RECONNECT_DELAY_SECONDS);
        }
        // Runs tryConnect on the worker group after the delay. Each failed attempt or lost
        // connection schedules one new attempt.
        nettyNet.getWorkerGroup().schedule(this::tryConnect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Netty calls this directly for TCP and UDP. For WebSocket it comes from the handshake
     * callback, with the handshake handler's context.
     */
    public void channelActive(ChannelHandlerContext ctx) {
        try (var ignored = logContext.context()) {
            this.ctx = ctx;
            Log.info("Netty client connected");
            // What was called before the connection was up goes out now.
            handleFlush(null);
        }
    }

    public void channelInactive(ChannelHandlerContext ctx) {
        try (var ignored = logContext.context()) {
            // The stale context is dropped first so that flushes stop writing to the closed
            // channel.
            this.ctx = null;
            Log.trace("Netty client connection lost or closed");
            scheduleReconnect();
        }
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            try (var ignored = logContext.context()) {
                ByteBuf payload;

                // TCP and WebSocket payloads arrive as ByteBuf frames from FastMetaFrameDecoder.
                // UDP ones arrive as DatagramPackets whose content is the whole message.
                if (msg instanceof ByteBuf byteBuf) {
                    payload = byteBuf;
                } else if (msg instanceof DatagramPacket packet) {
                    payload = packet.content();
                } else {
                    Log.warn("Received unexpected message type, ignoring.", "type", msg.getClass().getName());
                    // msg is released in finally
                    return;
                }

                try {
                    var in = new ByteBufDataIO(payload);
                    // The whole payload is decoded before the flush, so replies produced by the
                    // local calls go out together in one write.
                    localApiMeta.makeLocal(context, in);
                    handleFlush(null);
                } catch (Exception e) {
                    Log.error("Error during makeLocal (packet processing).", e);
                    // A payload that fails to decode ends the connection, which then reconnects
                    // through channelInactive.
                    ctx.close();
                }
            }
        } catch (Throwable t) {
            Log.error("Fatal error in client channelRead pipeline", t);
        } finally {
            // Always released, ignored types included, because this handler is added last and
            // nothing after it takes ownership.
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * Does nothing, so data held back while the channel was unwritable goes out only at the next
     * handleFlush call: a new flush, an incoming read or a reconnect.
     */
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {

    }

    /**
     * Closing here leads to channelInactive and so to a reconnect. The read-timeout branch is how
     * a silent connection gets replaced.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        try (var ignored = logContext.context()) {
            if (cause instanceof ReadTimeoutException) {
                Log.warn("Read timeout occurred - closing connection to trigger reconnect");
            } else {
                Log.warn("Netty client exception caught", cause);
            }
            ctx.close();
        }
    }

    private void handleFlush(Object sendFuture) {
        try (var ignored = logContext.context()) {
            // Returns before touching ctx when nothing is queued.
            if (context.isEmpty()) return;

            // Read once into a local, since channelInactive may clear the field at any moment.
            var currentCtx = ctx;

            // When skipped here, queued data stays in the context and is sent by a later flush,
            // such as the one in channelActive after a reconnect.
            if (!active || currentCtx == null || !currentCtx.channel().isWritable()) {
                return;
            }

            var combinedData = new DataInOut();
            // Drains all queued remote calls into one buffer, so several calls become a single
            // write.
            context.remoteDataToArray(combinedData);

            if (combinedData.getSizeForRead() == 0) {
                Log.trace("Empty flush ignored in Netty client");
                return;
            }

            var payload = combinedData.toArray();

            Object dataToSend;
            if (isUdp) {
                // Each flush becomes one datagram addressed to the URI host and port, with the
                // bytes copied into a buffer from the channel's allocator.
                var buf = currentCtx.alloc().buffer(payload.length);
                buf.writeBytes(payload);
                dataToSend = new DatagramPacket(buf, new InetSocketAddress(uri.getHost(), uri.getPort()));
            } else {
                // For streams, the raw array goes to the outbound handlers as is.
                dataToSend = payload;
            }

            // Write failures are only logged, never retried. Written from the pipeline's tail: after
            // a WebSocket upgrade ctx belongs to the handshake handler, which sits before the
            // encoders.
            currentCtx.channel().writeAndFlush(dataToSend).addListener(f -> {
                try (var ignored2 = logContext.context()) {
                    if (!f.isSuccess()) {
                        Log.warn("Net error", f.cause());
                    }
                }
            });

        }
    }

    /**
     * Runs the WebSocket upgrade for one channel and then acts as a gate. It reports success and
     * close through callbacks, forwards WebSocket frames and drops everything else.
     */
    private static class NettyWebSocketClientHandshakerHandler extends ChannelInboundHandlerAdapter {
        private final WebSocketClientHandshaker handshaker;
        private final LNode logContext;
        private final Consumer<ChannelHandlerContext> onHandshakeComplete;
        private final Runnable onChannelInactive;

        public NettyWebSocketClientHandshakerHandler(WebSocketClientHandshaker handshaker, LNode logContext, Consumer<ChannelHandlerContext> onHandshakeComplete, Runnable onChannelInactive) {
            this.handshaker = handshaker;
            this.logContext = logContext;
            this.onHandshakeComplete = onHandshakeComplete;
            this.onChannelInactive = onChannelInactive;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            // Sends the upgrade request as soon as the channel is active, instead of passing the
            // event on.
            handshaker.handshake(ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            try (var ignored = logContext.context()) {
                Log.info("WebSocket connection closed");
                onChannelInactive.run();
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try (var ignored = logContext.context()) {
                // Before the upgrade, the first message expected is the aggregated handshake
                // response.
                if (!handshaker.isHandshakeComplete()) {
                    try {
                        handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
                        Log.info("WebSocket handshake completed");
                        // finishHandshake checks the server's answer and switches the pipeline to
                        // WebSocket frames; only after that is the client told, with this
                        // handler's context.
                        onHandshakeComplete.accept(ctx);
                    } catch (Exception e) {
                        Log.error("WebSocket handshake failed", e);
                        ctx.close();
                    } finally {
                        ((FullHttpResponse) msg).release();
                    }
                    return;
                }

                // A second HTTP response after the upgrade ends the connection.
                if (msg instanceof FullHttpResponse response) {
                    Log.error("Unexpected FullHttpResponse after handshake", "status", response.status());
                    response.release();
                    ctx.close();
                    return;
                }

                // Binary frames become payloads downstream. Other frame types pass the binary
                // decoder and FastMetaFrameDecoder unchanged, then are logged and released in the
                // client's channelRead.
                if (msg instanceof WebSocketFrame) {
                    ctx.fireChannelRead(msg);
                } else {
                    Log.warn("Received non-WebSocketFrame message after handshake", "type", msg.getClass().getName());
                    ReferenceCountUtil.release(msg);
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            try (var ignored = logContext.context()) {
                Log.error("WebSocket client error", cause);
            }
            if (!handshaker.isHandshakeComplete()) {
                Log.error("WebSocket handshake failed during exception", cause);
            }
            // The exception is not passed on, so on WebSocket channels exceptions from earlier
            // stages, read timeouts included, end here instead of reaching the client's
            // exceptionCaught. The close still leads to a reconnect through onChannelInactive.
            ctx.close();
        }
    }
}
