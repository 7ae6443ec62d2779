package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.futures.AFuture;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Handles a single TCP connection within the NioReactor.
 * Implements {@link NioEventHandler} to be attached to a {@link SelectionKey}.
 */
class NioTcpConnection<LT> implements NioEventHandler {

    // --- References ---
    private final NioReactor reactor;
    private final SocketChannel channel;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final Consumer<NioTcpConnection<LT>> closeCallback; // Callback to server
    private final LNode logContext;
    /**
     * False while a request is only partly written, or after the queue is cleared. True once the
     * queue drains.
     */
    private final AtomicBoolean isWritableFlag = new AtomicBoolean(true);

    // --- State ---
    private final AtomicBoolean closing = new AtomicBoolean(false);
    private final LT localApi;
    private final MetaContextBase context;
    private SelectionKey selectionKey; // The key for this connection

    // --- Read (Incoming) ---
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);
    /**
     * Holds the encoded size bytes read so far, so they can be parsed again as each byte arrives.
     */
    private final DataInOut sizeBuffer = new DataInOut(16);
    
    private enum ReadState { READ_SIZE, READ_PAYLOAD }
    private ReadState readState = ReadState.READ_SIZE;
    /**
     * -1 while in READ_SIZE. It holds a valid length only in READ_PAYLOAD.
     */
    private int payloadSize = -1;

    // --- Write (Outgoing) ---
    private final Queue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();

    private static class WriteRequest {
        final ByteBuffer buffer;

        WriteRequest(ByteBuffer buffer, Object ignored) {
            this.buffer = buffer;
        }
    }

    /**
     * Constructor for server-side connections.
     */
    NioTcpConnection(NioReactor reactor, SocketChannel channel, FastMetaApi<LT, ?> localApiMeta,
                     AFunction<MetaContext, LT> localApiFactory, Consumer<NioTcpConnection<LT>> closeCallback) {
        this.reactor = reactor;
        this.channel = channel;
        this.localApiMeta = localApiMeta;
        this.closeCallback = closeCallback;

        // Used only for log context. If the address lookup throws, the log shows "unknown".
        String remoteAddr = "unknown";
        try { remoteAddr = channel.getRemoteAddress().toString(); } catch (IOException e) { /* ignore */ }
        this.logContext = Log.of("remote", remoteAddr, "socket", "server nio");

        this.context = new MetaContextBase() {
            @Override
            public void flush(AFuture sendFuture) {
                handleFlush(sendFuture);
            }
        };
        this.localApi = localApiFactory.apply(context);
        this.context.localApi = localApi;
    }

    public MetaContext getMetaContext() {
        return context;
    }

    /**
     * Public logger access for the server
     */
    public LNode getLogContext() {
        return this.logContext;
    }

    // =================================================================================
    // NioEventHandler Implementation (Called by NioReactor)
    // =================================================================================

    @Override
    public void handleEvent(SelectionKey key) {
        // Stored for handleWrite and handleFlush. The field stays null until the first event
        // arrives.
        this.selectionKey = key; // Update the key reference

        try(var l = logContext.context()) {
            if (!key.isValid()) {
                closeConnection(new IOException("Invalid selection key during event handling"));
                return;
            }

            if (key.isWritable()) {
                handleWrite();
            }

            if (key.isValid() && key.isReadable()) { // Check again, handleWrite() might have closed the connection
                handleRead();
            }
        } catch (Exception e) {
            Log.warn("Error during event handling, closing connection", e);
            closeConnection(e);
        }
    }

    // =================================================================================
    // Internal Event Handlers (Called from handleEvent)
    // =================================================================================

    /**
     * (Internal) Handles OP_READ. Called from handleEvent.
     */
    private void handleRead() {
        int bytesRead;
        try {
            bytesRead = channel.read(readBuffer);
        } catch (IOException e) {
            Log.warn("Read error", e);
            closeConnection(e);
            return;
        }

        if (bytesRead == -1) {
            Log.info("Remote closed connection (End of Stream)");
            closeConnection(new IOException("End of Stream"));
            return;
        }

        if (bytesRead > 0) {
            // Flip to consume what was read. compact then moves any unconsumed partial packet to
            // the front and returns the buffer to fill mode. Without compact, those bytes would be
            // overwritten by the next read.
            readBuffer.flip();
            processReadBuffer();
            readBuffer.compact();
        }
    }

    /**
     * (Internal) Stateful packet parsing loop.
     */
    private void processReadBuffer() {
        // Handles as many complete packets as the buffer holds in one pass.
        while (readBuffer.hasRemaining()) {
            if (readState == ReadState.READ_SIZE) {
                if (!tryReadPacketSize()) {
                    // Incomplete packet size, wait for more data
                    break;
                }
            }

            if (readState == ReadState.READ_PAYLOAD) {
                // Example: payloadSize 100 with 60 bytes remaining breaks here, and the 60 bytes
                // are kept by compact in handleRead.
                if (readBuffer.remaining() < payloadSize) {
                    // Incomplete packet payload, wait for more data
                    break;
                }

                // Read exact payload size
                byte[] payload = new byte[payloadSize];
                readBuffer.get(payload);

                // Dispatch packet (fire-and-forget)
                dispatchPacket(payload);

                // Reset state for next packet
                readState = ReadState.READ_SIZE;
                payloadSize = -1;
                sizeBuffer.clear(); // Prepare for next packet size read
            }
        }
    }

    /**
     * (Internal) Tries to read the variable-length packet size.
     */
    private boolean tryReadPacketSize() {
        // Remembered so that a size split across reads can be decoded again from its first byte.
        final int initialReadPos = readBuffer.position();
        while (readBuffer.hasRemaining()) {
            byte b = readBuffer.get();
            sizeBuffer.writeByte(b);
            
            // Try to parse from sizeBuffer
            DataInOutStatic sizeView = new DataInOutStatic(sizeBuffer.getData(), 0, sizeBuffer.getWritePos());
            
            try {
                // The whole prefix is parsed again after each byte. IndexOutOfBoundsException
                // means the encoded size needs more bytes.
                Number sizeNum = DeserializerPackNumber.INSTANCE.put(sizeView);
                long size = sizeNum.longValue();
                // Sizes 0 through 65536 are accepted. A size of 70000, or a negative size, closes
                // the connection.
                if (size < 0 || size > readBuffer.capacity()) {
                    Log.error("Packet size out of range", "size", size);
                    closeConnection(new IOException("Packet size out of range: " + size));
                    // false also ends the loop in processReadBuffer, so no more bytes are parsed
                    // after the close.
                    return false; // Signal closure
                }
                this.payloadSize = (int) size;
                readState = ReadState.READ_PAYLOAD;
                sizeBuffer.clear(); // Clear sizebuffer (important!)
                return true; // Successfully read the size
            } catch (IndexOutOfBoundsException e) {
                // Incomplete, pack number, loop for next byte
                continue;
            } catch (Exception e) {
                 Log.error("Fatal error parsing packet size", e);
                 closeConnection(e);
                 return false; // Signal closure
            }
        }
        
        // Out of data in readBuffer, but size is incomplete.
        // The size bytes will be read again from the start, so drop the partial copy.
        sizeBuffer.clear();
        // The partial size bytes stay in readBuffer through compact, so they are decoded from the
        // start once more data arrives.
        readBuffer.position(initialReadPos); // Reset readBuffer position to start of the packet size
        return false;
    }

    /**
     * (Internal) Passes a fully read payload to the local API, then sends what it queued.
     */
    private void dispatchPacket(byte[] payload) {
        try {
            localApiMeta.makeLocal(context, new DataInOutStatic(payload));
            handleFlush(null);
        } catch (Exception e) {
            Log.error("Error during makeLocal (packet processing). Closing connection.", e);
            closeConnection(e); // Critical error during local processing
        }
    }


    /**
     * (Internal) Handles OP_WRITE. Called from handleEvent.
     */
    private void handleWrite() {
        // peek, not poll, so a partly written request stays at the head and the send order is
        // kept.
        WriteRequest request = writeQueue.peek();
        while (request != null) {
            try {
                channel.write(request.buffer);
            } catch (IOException e) {
                Log.warn("Write error, closing connection", e);
                closeConnection(e);
                return;
            }

            if (request.buffer.hasRemaining()) {
                // Socket buffer is full, stop writing for now
                this.isWritableFlag.set(false);
                return; // Stop processing, wait for next OP_WRITE
            }

            // This request is fully written.

            writeQueue.poll(); // Remove completed request
            request = writeQueue.peek(); // See the next one
        }
        
        // Write queue is empty, we are writable.
        this.isWritableFlag.set(true);
        
        // No more writes, remove OP_WRITE interest
        if (selectionKey.isValid() && writeQueue.isEmpty()) {
             // OP_WRITE is dropped once nothing is queued. A socket with free space is almost
             // always writable, so select() would otherwise return at once on every turn.
             selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }


    /**
     * (Internal) Queues what the context holds as one length-prefixed frame and schedules the
     * channel's write interest to be updated in the reactor.
     */
    private void handleFlush(Object sendFuture) {
        try(var l = logContext.context()) {
            if (closing.get()) {
                Log.trace("Flush called on closing connection, cancelling future.");
                return;
            }
            if (context.isEmpty()) return;
            byte[] payload = context.remoteDataToArray();
            DataInOut frame = new DataInOut(payload.length + 8);
            SerializerPackNumber.INSTANCE.put(frame, payload.length);
            frame.write(payload);
            writeQueue.add(new WriteRequest(ByteBuffer.wrap(frame.toArray()), sendFuture));

            if (selectionKey != null && selectionKey.isValid()) {
                // Interest ops are changed only on the reactor thread.
                reactor.addTask(() -> {
                    try(var l2 = logContext.context()) {
                        // Checked again because the key may be cancelled between scheduling this
                        // task and running it.
                        if (selectionKey.isValid()) {
                            int currentOps = selectionKey.interestOps();
                            if ((currentOps & SelectionKey.OP_WRITE) == 0) {
                                selectionKey.interestOps(currentOps | SelectionKey.OP_WRITE);
                            }
                        }
                    }
                });
            } else {
                Log.warn("SelectionKey invalid during flush scheduling, cancelling future.");
                clearWriteQueueAndCancelFutures();
            }
        }
    }

    // =================================================================================
    // Connection Lifecycle
    // =================================================================================

    /**
     * Implements {@link NioEventHandler}
     * Safely closes the connection from any thread.
     */
    @Override
    public void closeConnection(Exception e) {
        // closeConnection can be reached from the reactor and from other threads. Only the first
        // caller goes on.
        if (!closing.compareAndSet(false, true)) {
            return; // Already closing
        }
        
        // Create temporary context for the log message
        var reasonNode = LNode.of("reason", e != null ? e.getMessage() : "shutdown");
        Log.info("Closing connection", logContext, reasonNode);

        // Immediately drop all pending writes in the queue
        clearWriteQueueAndCancelFutures();

        // Notify the server to remove this connection
        try {
            // The server is notified before the channel is closed. A callback failure is logged
            // and does not stop the close.
            closeCallback.accept(this);
        } catch (Exception cbEx) {
            Log.error("Exception in close callback", cbEx, logContext);
        }

        // Schedule channel close to run on the reactor thread
        reactor.addTask(() -> {
            if (selectionKey != null) {
                selectionKey.cancel();
            }
            try {
                channel.close();
            } catch (IOException ex) {
                Log.warn("Error closing socket channel", ex, logContext);
            }
        });
    }
    
    private void clearWriteQueueAndCancelFutures() {
        Log.trace("Clearing write queue and cancelling pending futures.", logContext);
        WriteRequest req;
        while ((req = this.writeQueue.poll())  != null) {
            // discard pending request
        }
        // Stays false after clearing, so a closed connection never reports as writable.
        this.isWritableFlag.set(false);
    }
}
