/*
 * Serves one remote peer of a FastMeta server over Netty, in one of two modes chosen by the
 * constructor: TCP, where the handler sits in the peer's own channel pipeline, or UDP, where many
 * handlers share one datagram channel context and each is keyed by its remote address. After
 * handlerAdded or udpInit builds a MetaContextBase and the local API from the factory, channelRead
 * decodes each incoming ByteBuf into that context through localApiMeta.makeLocal and then flushes
 * whatever replies the context queued. Outgoing bytes go straight to the TCP channel or are
 * wrapped in a DatagramPacket addressed to the peer. Closing ends in the owner's callback: through
 * channelInactive for TCP, through destroy for UDP.
 */
package io.aether.net.fastMeta.netty;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

class NettyServerConnectionHandler<LT> extends ChannelInboundHandlerAdapter {

    private final FastMetaApi<LT, ?> localApiMeta;
    private final LNode logContext;

    // --- TCP Mode Specifics ---
    private final Channel channel;
    /**
     * Told when the TCP channel goes inactive; null in UDP mode.
     */
    private final Consumer<NettyServerConnectionHandler<LT>> tcpCloseCallback;

    // --- UDP Mode Specifics ---
    private final ChannelHandlerContext mainCtx;
    /**
     * Null exactly in TCP mode; handleFlush, write, close and destroy test it to choose between
     * the TCP and the UDP path.
     */
    private final SocketAddress remoteAddress;
    private final URI remoteUri;
    /**
     * Called by destroy with the peer address so the owner can drop this handler; null in TCP
     * mode.
     */
    private final BiConsumer<SocketAddress, NettyServerConnectionHandler<LT>> udpCloseCallback;
    private final AFunction<MetaContext, LT> localApiFactory;

    // --- Shared State ---
    public volatile long lastActivityTime = System.currentTimeMillis();

    /**
     * Context used for writing and buffer allocation: the handler's own context in TCP mode, the
     * shared datagram context in UDP mode; null until handlerAdded or udpInit runs.
     */
    private volatile ChannelHandlerContext ctx;
    /**
     * Built by initializeApis; channelRead and handleFlush dereference it, so it must be set
     * before the first read or flush.
     */
    private MetaContextBase context;
    private LT localApi;


    /**
     * Constructor for TCP Mode.
     */
    NettyServerConnectionHandler(Channel channel,
                                 LNode parentLogContext,
                                 FastMetaApi<LT, ?> localApiMeta,
                                 AFunction<MetaContext, LT> localApiFactory,
                                 Consumer<NettyServerConnectionHandler<LT>> closeCallback) {
        this.channel = channel;
        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;
        this.tcpCloseCallback = closeCallback;
        this.logContext = parentLogContext;

        // UDP fields set to null/zero
        this.mainCtx = null;
        this.remoteAddress = null;
        // A TCP handler stores no remote address, so it reports this fixed URI.
        this.remoteUri = URI.create("unknown://0.0.0.0");
        this.udpCloseCallback = null;
    }

    /**
     * Constructor for UDP Mode.
     */
    NettyServerConnectionHandler(ChannelHandlerContext mainCtx,
                                 SocketAddress remoteAddress,
                                 LNode parentLogContext,
                                 FastMetaApi<LT, ?> localApiMeta,
                                 AFunction<MetaContext, LT> localApiFactory,
                                 BiConsumer<SocketAddress, NettyServerConnectionHandler<LT>> udpCloseCallback) {
        this.mainCtx = mainCtx;
        this.remoteAddress = remoteAddress;
        if (this.remoteAddress instanceof InetSocketAddress inet) {
            // The URI joins the peer's textual host address and port under the udp scheme; an
            // address that is not an InetSocketAddress gets the fixed unknown URI.
            this.remoteUri = URI.create("udp://" + inet.getAddress().getHostAddress() + ":" + inet.getPort());
        } else {
            this.remoteUri = URI.create("unknown://0.0.0.0");
        }

        this.localApiMeta = localApiMeta;
        this.localApiFactory = localApiFactory;

        this.udpCloseCallback = udpCloseCallback;
        this.logContext = parentLogContext;

        // TCP fields set to null
        this.channel = null;
        this.tcpCloseCallback = null;
    }

    public AString toAString(AString s) {
        s.add(this.remoteAddress);
        return s;
    }

    public LNode getLogContext() {
        return logContext;
    }

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    public void handlerAdded(ChannelHandlerContext ctx) {
        this.ctx = ctx;
        initializeApis();
    }

    /**
     * The UDP counterpart of handlerAdded: it binds the shared datagram context and builds the
     * APIs, and must run before the first datagram reaches channelRead, which uses the context.
     */
    public void udpInit() {
        // Вызывается вручную для UDP
        this.ctx = mainCtx;
        initializeApis();
    }

    private void initializeApis() {
        context = new MetaContextBase() {
            @Override
            public AString toAString(AString sb) {
                sb.add("netty socket context: (");
                NettyServerConnectionHandler.this.toAString(sb);
                sb.add(")");
                return sb;
            }

            @Override
            public void flush(AFuture sendFuture) {
                handleFlush(sendFuture);
            }
        };
        // The context exists before the factory runs so the factory receives it; the resulting API
        // is then stored back on the context, so each refers to the other.
        localApi = localApiFactory.apply(context);
        context.localApi = localApi;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Runs when the TCP channel closes, whether through close, destroy or the peer; the close
        // is logged first, then the owner's callback is told.
        try (var logScope = logContext.context()) {
            runCloseLogic();
            tcpCloseCallback.accept(this);
        }
    }

    private void runCloseLogic() {
        try (var logScope = logContext.context()) {
            Log.info("Connection closed");
        } catch (Exception e) {
            Log.warn("Handler onConnectionClose failed", e, logContext);
        }
    }

    // =========================================================================
    // READ
    // =========================================================================

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            // The timestamp moves on every message, including ones that are not ByteBufs and are
            // otherwise ignored.
            lastActivityTime = System.currentTimeMillis();
            if (msg instanceof ByteBuf payload) {
                try (var logScope = logContext.context()) {
                    try {
                        // Decoding runs on the payload before the finally block releases it;
                        // handleFlush then sends any replies the decoded commands queued in the
                        // context.
                        localApiMeta.makeLocal(context, new ByteBufDataIO(payload));
                        handleFlush(null);
                    } catch (SecurityConnectionDropException e) {
                        throw e; // handled by the outer catch
                    } catch (Exception e) {
                        Log.error("Error during makeLocal (packet processing).", e);
                        // A decoding failure ends the connection: TCP closes its own channel, UDP
                        // goes through close, which destroys only this peer's handler and leaves
                        // the shared socket open.
                        if (channel != null) ctx.close();
                        else close();
                    }
                }
            }
        } catch (Throwable t) {
            // Catching java.lang.Error/RuntimeException to allow ReferenceCountUtil.release to run in finally
            Log.error("Fatal error in server channelRead pipeline", t);
        } finally {
            // CRITICAL: Release the message to avoid memory leaks (Netty refCount)
            if (msg != null) {
                // Release runs on every path, including the rethrown
                // SecurityConnectionDropException, because the message is never passed further
                // down the pipeline.
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        try (var logScope = logContext.context()) {
            Log.warn("Client disconnected abruptly", cause);
            // For UDP this drops only this peer's handler; for TCP it closes the channel, which
            // then triggers channelInactive.
            close();
        }
    }

    // =========================================================================
    // WRITE / FLUSH
    // =========================================================================

    private void handleFlush(Object sendFuture) {
        try (var logScope = logContext.context()) {
            // Three early exits keep empty packets off the wire: nothing queued, the channel not
            // writable, or the serialized data coming out as zero bytes.
            if (context.isEmpty()) return; // if there is no command, then nothing to send.
            if (!isWritable()) return;

            DataInOut combinedData = new DataInOut();
            // All queued remote calls are serialized into one buffer, so one flush yields a single
            // write or datagram.
            context.remoteDataToArray(combinedData);
            if (combinedData.getSizeForRead() == 0) return;

            byte[] payload = combinedData.toArray();
            Object packetToWrite;

            if (remoteAddress == null) {
                // TCP hands the plain byte array to the pipeline; UDP needs a buffer from the
                // channel allocator wrapped in a packet addressed to this peer, since the datagram
                // channel is shared.
                packetToWrite = payload; // TCP
            } else {
                ByteBuf buf = ctx.alloc().buffer(payload.length); // UDP
                buf.writeBytes(payload);
                packetToWrite = new DatagramPacket(buf, (InetSocketAddress) remoteAddress);
            }

            // A failed write is only logged under this connection's log scope; nothing is reported
            // back to the caller.
            ctx.writeAndFlush(packetToWrite).addListener(future -> {
                try (var listenerLogScope = logContext.context()) {
                    if (!future.isSuccess()) {
                        Log.warn("Net error", future.cause());
                    }
                }
            });
        }
    }


    /**
     * Sends already serialized bytes outside the context queue, choosing TCP or UDP the same way
     * handleFlush does; nothing is sent, and no error raised, when isWritable is false.
     */
    public void write(byte[] data, Object report) {
        try (var logScope = logContext.context()) {
            if (!isWritable()) return;

            Object packetToWrite;

            if (remoteAddress == null) {
                packetToWrite = data; // TCP
            } else {
                ByteBuf buf = ctx.alloc().buffer(data.length); // UDP
                buf.writeBytes(data);
                packetToWrite = new DatagramPacket(buf, (InetSocketAddress) remoteAddress);
            }

            ctx.writeAndFlush(packetToWrite).addListener(future -> {
                try (var listenerLogScope = logContext.context()) {
                    if (!future.isSuccess()) {
                        Log.warn("Netty server raw write failed", future.cause());
                    }
                }
            });
        }
    }


    /**
     * UDP has no channel of its own to close, so it goes straight to destroy; TCP closes the
     * channel and leaves the owner notification to channelInactive. In TCP mode before
     * handlerAdded has run this does nothing.
     */
    public void close() {
        if (remoteAddress != null) {
            destroy(true);
        } else if (ctx != null) {
            ctx.close();
        }
    }

    @NotNull
    public LT getLocalApi() {
        return localApi;
    }

    public MetaContext getMetaContext() {
        return context;
    }

    public boolean isWritable() {
        // TCP needs its own channel open and writable; UDP checks only the shared datagram
        // channel.
        return (channel != null && channel.isOpen() && channel.isWritable())
                || (mainCtx != null && mainCtx.channel().isWritable());
    }

    /**
     * The future completes when the TCP close finishes, failing with its cause if it fails; in UDP
     * mode it is done at once, after the close logic and the owner's callback have run.
     */
    public AFuture destroy(boolean force) {
        AFuture res = AFuture.make();
        if (remoteAddress == null) {
            ctx.close().addListener(future -> {
                if (future.isSuccess()) res.tryDone();
                else res.tryError(future.cause());
            });
        } else {
            runCloseLogic();
            udpCloseCallback.accept(remoteAddress, this);
            res.tryDone();
        }
        return res;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public URI getRemoteUri() {
        return remoteUri;
    }
}
