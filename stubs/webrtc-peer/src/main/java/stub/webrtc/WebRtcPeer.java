/*
 * Stand-in for the peer behind webrtc://host:port, a server this repository does not hold.
 * It answers a WebRTC offer posted over HTTP to host:port with an answer that lists its
 * candidates, and relays bytes both ways between each data channel that opens and a new TCP
 * connection to the FastMeta server it is given.
 *
 *   java -jar stubs/webrtc-peer/target/webrtc-peer.jar <listen host:port> <FastMeta tcp host:port>
 */
package stub.webrtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class WebRtcPeer {
    private static final long TIMEOUT_SECONDS = 10;

    private final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    private final InetSocketAddress target;

    private WebRtcPeer(InetSocketAddress target) {
        this.target = target;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: WebRtcPeer <listen host:port> <FastMeta tcp host:port>");
            System.exit(2);
        }
        InetSocketAddress listen = address(args[0]);
        WebRtcPeer peer = new WebRtcPeer(address(args[1]));
        HttpServer http = HttpServer.create(listen, 0);
        http.createContext("/", peer::handleOffer);
        http.start();
        System.out.println("WebRTC stand-in peer: signaling on http://" + args[0] + ", relaying to tcp://" + args[1]);
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private void handleOffer(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            body = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Sets the offer, makes the answer and returns it once it lists every local candidate.
     */
    private String answer(String offer) throws Exception {
        RTCPeerConnection pc = factory.createPeerConnection(new RTCConfiguration(), new Relay());
        CompletableFuture<Void> remoteSet = new CompletableFuture<>();
        pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), observer(remoteSet));
        remoteSet.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        CompletableFuture<RTCSessionDescription> created = new CompletableFuture<>();
        pc.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                created.complete(description);
            }

            @Override
            public void onFailure(String error) {
                created.completeExceptionally(new IOException("createAnswer: " + error));
            }
        });
        CompletableFuture<Void> localSet = new CompletableFuture<>();
        pc.setLocalDescription(created.get(TIMEOUT_SECONDS, TimeUnit.SECONDS), observer(localSet));
        localSet.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        while (pc.getIceGatheringState() != RTCIceGatheringState.COMPLETE && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        return pc.getLocalDescription().sdp;
    }

    private static SetSessionDescriptionObserver observer(CompletableFuture<Void> done) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailure(String error) {
                done.completeExceptionally(new IOException(error));
            }
        };
    }

    /**
     * One peer connection: each data channel it is offered is joined to a new TCP connection.
     */
    private final class Relay implements PeerConnectionObserver {
        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
        }

        @Override
        public void onDataChannel(RTCDataChannel channel) {
            Socket socket = new Socket();
            try {
                socket.connect(target, (int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
            } catch (IOException e) {
                System.err.println("WebRTC stand-in peer: no FastMeta server at " + target + ": " + e);
                channel.close();
                return;
            }
            channel.registerObserver(new RTCDataChannelObserver() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    if (channel.getState() == RTCDataChannelState.CLOSED) close(socket);
                }

                @Override
                public void onMessage(RTCDataChannelBuffer buffer) {
                    byte[] data = new byte[buffer.data.remaining()];
                    buffer.data.get(data);
                    try {
                        socket.getOutputStream().write(data);
                    } catch (IOException e) {
                        close(socket);
                    }
                }
            });
            Thread.ofVirtual().start(() -> {
                byte[] chunk = new byte[16384];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        ByteBuffer data = ByteBuffer.allocateDirect(n).put(chunk, 0, n).flip();
                        channel.send(new RTCDataChannelBuffer(data, true));
                    }
                } catch (Exception ignored) {
                    // The connection ended; the channel follows it.
                }
                channel.close();
            });
        }

        private void close(Socket socket) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
