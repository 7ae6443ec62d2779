/*
 * Adapts data channel messages into plain byte arrays for a MessageHandler, ignoring state and
 * buffer events.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import io.aether.net.virtual.WebRtcTransport.WebRtcDataChannel.MessageHandler;

class DataChannelMessageObserver implements RTCDataChannelObserver {

    final MessageHandler handler;

    DataChannelMessageObserver(final MessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onMessage(RTCDataChannelBuffer buffer) {
        // Copies only the bytes between position and limit into a new array, advancing the buffer,
        // so the handler gets its own copy.
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        handler.onMessage(data);
    }

    @Override
    public void onStateChange() {}

    @Override
    public void onBufferedAmountChange(long previousAmount) {}
}
