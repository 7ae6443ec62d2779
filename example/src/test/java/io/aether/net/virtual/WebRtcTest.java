/*
 * Checks the WebRTC client in two ways. One test relaunches this class's main as root inside a
 * fresh network namespace. There, main starts a Virtual TCP sum server and the WebRTC peer that
 * leads to it, then calls add(40, 2) through the peer and prints the result. The parent test reads
 * that result from the child's output. The other test drives OfferObserver directly and checks
 * that a refused description and a failed offer both release the client's offer latch.
 */
package io.aether.net.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import io.aether.net.example.Await;
import io.aether.net.example.ClientApi;
import io.aether.net.example.ClientApiMeta;
import io.aether.net.example.ServerApiMeta;
import io.aether.net.example.SumService;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.interfaces.AFunction;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import stub.webrtc.WebRtcPeer;

/**
 * A Virtual client calls a Virtual TCP server through the stand-in WebRTC peer. WebRTC needs an
 * interface that is not loopback, so the call runs in a network namespace of its own with a veth
 * pair (10.77.0.1 and 10.77.0.2, both inside it).
 */
class WebRtcTest {
  /**
   * Run by sh -c with the java command as its positional arguments. The veth addresses are added,
   * loopback and both ends are brought up, and exec then replaces the shell with the JVM, so the
   * JVM's exit status is the one the test reads.
   */
  private static final String NAMESPACE_SETUP = "ip link add v0 type veth peer name v1"
      + " && ip addr add 10.77.0.1/24 dev v0 && ip addr add 10.77.0.2/24 dev v1"
      + " && ip link set lo up && ip link set v0 up && ip link set v1 up && exec \"$@\"";

  @Test
  void virtualClientCallsThroughTheWebRtcPeer() throws Exception {
    // Any other user skips this test instead of failing it.
    assumeTrue("root".equals(System.getProperty("user.name")), "network namespaces need root");
    // The "sh" after the script becomes $0, so "$@" expands to the java path, -cp, the class path
    // and the class name. Stderr is merged into stdout so that failures show up in the assertion
    // messages.
    Process run = new ProcessBuilder("unshare", "-n", "sh", "-c", NAMESPACE_SETUP, "sh",
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), WebRtcTest.class.getName())
        .redirectErrorStream(true).start();
    // The output is read to end of stream before waiting, because the child can block on a full
    // pipe that nobody drains; end of stream arrives once the child exits.
    String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(run.waitFor(60, TimeUnit.SECONDS));
    // main ends with System.exit(0), so any other status means it threw or failed before that
    // point.
    assertEquals(0, run.exitValue(), output);
    assertTrue(output.contains("sum: 42"), output);
  }

  @Test
  void refusedOfferEndsTheWaitForIt() throws Exception {
    WebRtcClient client = new WebRtcClient(URI.create("webrtc://127.0.0.1:1"));
    PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    try {
      client.peerConnection = factory.createPeerConnection(new RTCConfiguration(), new WebRtcClientPeerObserver(client));
      // An ANSWER with a bare session description is handed in where an offer is expected. The
      // latch must still open within 10 s, and no local description may be kept.
      new OfferObserver(client).onSuccess(new RTCSessionDescription(RTCSdpType.ANSWER,
          "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"));
      assertTrue(client.offerLatch.await(10, TimeUnit.SECONDS));
      assertNull(client.localDescription);
      // A fresh client checks the failure path: onFailure must open the latch at once, without any
      // wait.
      WebRtcClient noOffer = new WebRtcClient(client.uri);
      new OfferObserver(noOffer).onFailure("no offer");
      assertEquals(0, noOffer.offerLatch.getCount());
    } finally {
      // The client is closed before the factory that made its peer connection is disposed.
      client.close();
      factory.dispose();
    }
  }

  /**
   * Runs inside the namespace.
   */
  public static void main(String[] args) throws Exception {
    URI tcp = URI.create("tcp://127.0.0.1:7301");
    VirtualFastMetaNet net = new VirtualFastMetaNet();
    // Waits for the server's ready future before starting the peer that leads to it.
    Await.done(net.makeServer(tcp, ServerApiMeta.INSTANCE, SumService::new).ready());
    // The first address is the one the client dials below; the second is the TCP server started
    // above.
    WebRtcPeer.main(new String[] {"10.77.0.1:7302", "127.0.0.1:7301"});
    // The client's own API ignores whatever the server calls on it.
    AFunction<MetaContext, ClientApi> silent = ctx -> sum -> { };
    MetaContext client = net.makeClient(URI.create("webrtc://10.77.0.1:7302"), ClientApiMeta.INSTANCE, silent);
    // SumService adds 40 and 2, so this prints "sum: 42", the line the parent test looks for.
    System.out.println("sum: " + Await.value(client.makeRemote(ClientApiMeta.INSTANCE).add(40, 2)));
    System.exit(0);
  }
}
