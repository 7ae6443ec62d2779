/*
 * Handles peer connection events for a WebRtcClient. It logs local ICE candidates and ICE state
 * changes. When the remote side opens a data channel, it adopts that channel and signals the
 * connection once the channel reaches OPEN.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;

import io.aether.logger.Log;

class WebRtcClientPeerObserver implements PeerConnectionObserver {

    final WebRtcClient client;

    WebRtcClientPeerObserver(final WebRtcClient client) {
        this.client = client;
    }

    @Override
    public void onIceCandidate(RTCIceCandidate candidate) {
        Log.debug("WebRTC: local ICE candidate", "candidate", candidate.sdp);
    }

    @Override
    public void onIceConnectionChange(RTCIceConnectionState state) {
        Log.debug("WebRTC: ICE connection state changed", "state", state);
    }

    @Override
    public void onDataChannel(RTCDataChannel channel) {
        // Replaces any channel the client held, and the observer below checks client.dataChannel,
        // so a later call redirects its checks to the newer channel.
        client.dataChannel = channel;
        client.dataChannel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onStateChange() {
                if (client.dataChannel.getState() == RTCDataChannelState.OPEN) {
                    // Set before the countdown, so threads released from connectedLatch see it
                    // true; later state changes never reset it here.
                    client.connected = true;
                    client.connectedLatch.countDown();
                    Log.debug("WebRTC: data channel opened");
                }
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {}

            @Override
            public void onBufferedAmountChange(long previousAmount) {}
        });
    }
}
