/*
 * Watches the client's data channel and runs a handler when it is closing or closed; message and
 * buffer events are ignored.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;

class DataChannelCloseObserver implements RTCDataChannelObserver {

    final Runnable handler;
    final WebRtcClient client;

    DataChannelCloseObserver(final WebRtcClient client, final Runnable handler) {
        this.handler = handler;
        this.client = client;
    }

    @Override
    public void onStateChange() {
        // The state is read from client.dataChannel on each change, and a CLOSING then CLOSED
        // sequence runs the handler twice.
        if (client.dataChannel.getState() == RTCDataChannelState.CLOSED
                || client.dataChannel.getState() == RTCDataChannelState.CLOSING) {
            handler.run();
        }
    }

    @Override
    public void onMessage(RTCDataChannelBuffer buffer) {}

    @Override
    public void onBufferedAmountChange(long previousAmount) {}
}
