/*
 * Carries a length-prefixed byte stream over the data channel of a WebRtcClient. Each send frames
 * the data with TcpTransport.frame and sends it as one message. Every message that arrives goes
 * onto a queue, and the input stream takes queued messages in order as its chunks. A channel close
 * or a call to close queues an END marker so that a blocked reader wakes and sees the end.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebRTC data channel that carries the same length-prefixed stream as tcp: each send is one
 * message holding one frame, and the messages that arrive are read as one stream.
 */
class WebRtcTransport implements SocketTransport {
    /**
     * Compared by identity, so an empty message that arrives is never taken for the end marker.
     */
    private static final byte[] END = new byte[0];

    private final WebRtcClient client;
    private final WebRtcDataChannel channel;
    /**
     * Filled from the channel's observer callbacks and by endOfStream, and drained only by the
     * input stream.
     */
    private final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
    /**
     * Makes sure the client is closed once, however often close is called.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    private volatile boolean closed;
    private final InputStream inputStream = new ChunkInputStream() {
        @Override
        protected byte[] nextChunk() throws IOException {
            try {
                byte[] next = messages.take();
                // take blocks until a message or the END marker is queued; the marker becomes
                // null, the end of the chunks.
                return next == END ? null : next;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an IOException for
                // the reader.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    };

    WebRtcTransport(WebRtcClient client) {
        this.client = client;
        // Arriving messages go straight onto the queue, and a channel close ends the stream.
        this.channel = new WebRtcDataChannel(client, messages::add, this::endOfStream);
    }

    private void endOfStream() {
        closed = true;
        messages.add(END);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void send(byte[] data) throws IOException {
        channel.send(TcpTransport.frame(data));
    }

    @Override
    public boolean isActive() {
        return !closed && channel.isOpen();
    }

    @Override
    public void close() {
        // Queued before the client closes, so a reader blocked in take returns even if no close
        // callback follows; each call adds one more marker.
        endOfStream();
        if (released.compareAndSet(false, true)) client.close();
    }

    /**
     * The client's data channel, with one observer for its messages and its close.
     */
    static final class WebRtcDataChannel {
        interface MessageHandler {
            void onMessage(byte[] data);
        }

        private final RTCDataChannel channel;

        WebRtcDataChannel(WebRtcClient client, MessageHandler onMessage, Runnable onClose) {
            this.channel = client.dataChannel;
            RTCDataChannelObserver messages = new DataChannelMessageObserver(onMessage);
            RTCDataChannelObserver closes = new DataChannelCloseObserver(client, onClose);
            // A channel keeps only the observer registered last, so this one serves both.
            channel.registerObserver(new RTCDataChannelObserver() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    closes.onStateChange();
                }

                @Override
                public void onMessage(RTCDataChannelBuffer buffer) {
                    messages.onMessage(buffer);
                }
            });
        }

        void send(byte[] data) throws IOException {
            // flip sets the position back to zero and the limit to data.length, so the whole array
            // is sent as one binary message.
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data).flip();
            try {
                channel.send(new RTCDataChannelBuffer(buffer, true));
            } catch (Exception e) {
                throw new IOException("WebRTC send failed", e);
            }
        }

        boolean isOpen() {
            return channel.getState() == RTCDataChannelState.OPEN;
        }
    }
}
