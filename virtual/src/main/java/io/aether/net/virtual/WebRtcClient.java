package io.aether.net.virtual;

import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import io.aether.logger.Log;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the peer behind webrtc://host:port: makes a data channel and an offer, sends the
 * offer's SDP to the peer's signaling at http://host:port, and sets the SDP that comes back as the
 * remote description. The connection is ready once the data channel is open.
 */
class WebRtcClient {
    private static final long TIMEOUT_SECONDS = 10;

    final URI uri;
    final CountDownLatch offerLatch = new CountDownLatch(1);
    final CountDownLatch connectedLatch = new CountDownLatch(1);
    volatile RTCPeerConnection peerConnection;
    volatile RTCDataChannel dataChannel;
    volatile RTCSessionDescription localDescription;
    volatile boolean connected;
    private PeerConnectionFactory factory;

    WebRtcClient(URI uri) {
        this.uri = uri;
    }

    SocketTransport connect() throws Exception {
        // The default audio module needs a sound device; there is none on a server.
        factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        try {
            WebRtcClientPeerObserver observer = new WebRtcClientPeerObserver(this);
            peerConnection = factory.createPeerConnection(new RTCConfiguration(), observer);
            // The offer carries a data channel only if one exists first. This side makes it, and hands
            // it to the observer as a channel from the peer would be, to learn when it opens.
            observer.onDataChannel(peerConnection.createDataChannel("fastmeta", new RTCDataChannelInit()));
            peerConnection.createOffer(new RTCOfferOptions(), new OfferObserver(this));
            await(offerLatch, "offer");
            if (localDescription == null) throw new IOException("WebRTC offer failed");
            // No trickle ICE: the offer goes out once it lists every local candidate.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
            while (peerConnection.getIceGatheringState() != RTCIceGatheringState.COMPLETE && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            String answer = signal(peerConnection.getLocalDescription().sdp);
            peerConnection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answer),
                    new SetSessionDescriptionObserver() {
                        @Override
                        public void onSuccess() {
                            Log.debug("WebRTC: remote SDP set");
                        }

                        @Override
                        public void onFailure(String error) {
                            Log.error("WebRTC: setRemoteDescription failed", "error", error);
                        }
                    });
            await(connectedLatch, "data channel");
            return new WebRtcTransport(this);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private String signal(String offer) throws IOException, InterruptedException {
        URI signaling = URI.create("http://" + uri.getHost() + ":" + uri.getPort() + "/");
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS)).build()) {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(signaling)
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .POST(HttpRequest.BodyPublishers.ofString(offer)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("WebRTC signaling at " + signaling + " answered " + response.statusCode());
            }
            return response.body();
        }
    }

    private static void await(CountDownLatch latch, String what) throws IOException, InterruptedException {
        if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IOException("WebRTC " + what + " not ready in " + TIMEOUT_SECONDS + " s");
        }
    }

    void close() {
        if (dataChannel != null) dataChannel.close();
        if (peerConnection != null) peerConnection.close();
        if (factory != null) factory.dispose();
        connected = false;
    }
}
