/*
 * Drives the offering side of the WebRTC handshake for a WebRtcClient. It turns the library's
 * two-stage create-then-set callback chain into a single latch release that a waiting thread can
 * block on.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import io.aether.logger.Log;

/**
 * Applies a created offer as the local description, then releases offerLatch. A failure releases
 * it too, with localDescription left null.
 */
class OfferObserver implements CreateSessionDescriptionObserver {

    final WebRtcClient client;

    OfferObserver(final WebRtcClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(RTCSessionDescription description) {
        client.peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                // Stored before the countdown, so a thread woken by offerLatch sees it; null after
                // the wait means one of the two failure paths ran.
                client.localDescription = description;
                client.offerLatch.countDown();
                Log.debug("WebRTC: local SDP created");
            }

            @Override
            public void onFailure(String error) {
                Log.error("WebRTC: setLocalDescription failed", "error", error);
                client.offerLatch.countDown();
            }
        });
    }

    @Override
    public void onFailure(String error) {
        Log.error("WebRTC: createOffer failed", "error", error);
        client.offerLatch.countDown();
    }
}
