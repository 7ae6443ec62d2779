/*
 * Runs the answering side of a WebRTC handshake. Once a remote description is applied, it creates
 * an answer and applies it as the local description, then releases the latch. Each of the three
 * steps also counts the latch down on failure, so a waiting thread is woken once whatever happens
 * and must look elsewhere to tell success from failure.
 */
package io.aether.net.virtual;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import io.aether.logger.Log;

import java.util.concurrent.CountDownLatch;

class AnswerObserver implements SetSessionDescriptionObserver {

    final CountDownLatch latch;
    final WebRtcClient client;

    AnswerObserver(final WebRtcClient client, final CountDownLatch latch) {
        this.latch = latch;
        this.client = client;
    }

    @Override
    public void onSuccess() {
        // Runs only after setRemoteDescription succeeded, since an answer is created against an
        // applied remote offer.
        client.peerConnection.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                client.peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        Log.debug("WebRTC: remote SDP set, answer created");
                        // The answer description is not kept on the client here; the latch is the
                        // only signal of completion.
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.error("WebRTC: setLocalDescription (answer) failed", "error", error);
                        latch.countDown();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Log.error("WebRTC: createAnswer failed", "error", error);
                latch.countDown();
            }
        });
    }

    @Override
    public void onFailure(String error) {
        Log.error("WebRTC: setRemoteDescription failed", "error", error);
        latch.countDown();
    }
}
