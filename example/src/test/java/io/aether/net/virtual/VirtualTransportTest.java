/*
 * Tests the virtual implementation: round trips over TCP and UDP, a Netty client against its
 * WebSocket server, and a UDP broadcast answered through the client's own API. It also checks
 * reconnection after a server restart and refusal of unsupported schemes. The last three tests
 * drive internals directly: ConnectionReader is fed bytes with chosen read boundaries, and
 * readWebSocketFrame reads hand-built frames. In the WebSocket format these frames carry FIN and
 * the opcode in the first byte, and the mask bit and length in the second.
 */
package io.aether.net.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aether.net.example.Await;
import io.aether.net.example.ClientApi;
import io.aether.net.example.ClientApiMeta;
import io.aether.net.example.ServerApiMeta;
import io.aether.net.example.ServerApiRemote;
import io.aether.net.example.SumService;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.netty.NettyFastMetaNet;
import io.aether.utils.BufferPool;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AFunction;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class VirtualTransportTest {
  /**
   * A client API that ignores sumResult, for tests that only use add.
   */
  private static final AFunction<MetaContext, ClientApi> SILENT_CLIENT = ctx -> sum -> { };
  private final VirtualFastMetaNet net = new VirtualFastMetaNet();

  static URI freeUri(String scheme) throws Exception {
    // UDP ports come from a DatagramSocket and the others from a ServerSocket; both are released
    // before the server binds.
    if (scheme.equals("udp")) {
      try (DatagramSocket s = new DatagramSocket(0)) {
        return URI.create("udp://127.0.0.1:" + s.getLocalPort());
      }
    }
    try (ServerSocket s = new ServerSocket(0)) {
      return URI.create(scheme + "://127.0.0.1:" + s.getLocalPort());
    }
  }

  private FastMetaServer<?> serve(URI uri) throws Exception {
    FastMetaServer<?> server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    // Waiting for ready keeps the first request from racing the server's start.
    Await.done(server.ready());
    return server;
  }

  @ParameterizedTest
  @ValueSource(strings = {"tcp", "udp"})
  void virtualClientGetsTheSum(String scheme) throws Exception {
    URI uri = freeUri(scheme);
    FastMetaServer<?> server = serve(uri);
    MetaContext client = net.makeClient(uri, ClientApiMeta.INSTANCE, SILENT_CLIENT);
    try {
      ServerApiRemote remote = client.makeRemote(ClientApiMeta.INSTANCE);
      // The virtual client's calls are awaited with no flush call: 2+3=5 and 5-12=-7.
      assertEquals(5, Await.value(remote.add(2, 3)));
      assertEquals(-7, Await.value(remote.add(5, -12)));
    } finally {
      client.close();
      server.stop();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"ws", "wss"})
  void nettyClientCallsTheWebSocketServer(String scheme) throws Exception {
    Await.useTestKeystore();
    URI uri = freeUri(scheme);
    FastMetaServer<?> server = serve(uri);
    try {
      ServerApiRemote remote = new NettyFastMetaNet().makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE,
          (ClientApi) sum -> { });
      ARFuture<Integer> result = remote.add(300, 12);
      remote.flush();
      // The Netty client reaches the virtual WebSocket server: 300+12=312.
      assertEquals(312, Await.value(result));
    } finally {
      server.stop();
    }
  }

  @Test
  void broadcastAnswerArrivesThroughTheClientsOwnApi() throws Exception {
    URI uri = freeUri("udp");
    FastMetaServer<?> server = serve(uri);
    CompletableFuture<Integer> answer = new CompletableFuture<>();
    FastMetaBroadcast<ClientApi> broadcast = net.makeBroadcastClient(uri, ClientApiMeta.INSTANCE,
        ctx -> answer::complete);
    try {
      Await.done(broadcast.ready());
      broadcast.send(ClientApiMeta.INSTANCE, api -> api.sum(new int[] {4, 5, 6}));
      // 4+5+6=15 reaches the broadcast client as a sumResult command.
      assertEquals(15, answer.get(10, TimeUnit.SECONDS));
    } finally {
      broadcast.destroy(true);
      server.stop();
    }
  }

  @Test
  void clientReconnectsAfterTheServerComesBack() throws Exception {
    URI uri = freeUri("tcp");
    FastMetaServer<?> server = serve(uri);
    MetaContext client = net.makeClient(uri, ClientApiMeta.INSTANCE, SILENT_CLIENT);
    try {
      ServerApiRemote remote = client.makeRemote(ClientApiMeta.INSTANCE);
      assertEquals(3, Await.value(remote.add(1, 2)));
      Await.done(server.stop());
      Thread.sleep(300);
      server = serve(uri);
      // The same remote is reused, so this answer shows that the client reached the restarted
      // server on the same URI.
      assertEquals(7, Await.value(remote.add(3, 4)));
    } finally {
      client.close();
      server.stop();
    }
  }

  @Test
  void unsupportedSchemesAreRefused() throws Exception {
    assertThrows(UnsupportedOperationException.class, () -> serve(URI.create("http://127.0.0.1:1")));
    // A broadcast client is refused for tcp.
    assertThrows(UnsupportedOperationException.class,
        () -> net.makeBroadcastClient(URI.create("tcp://127.0.0.1:1"), ClientApiMeta.INSTANCE, ctx -> sum -> { }));
  }

  @Test
  void connectionReaderHandlesSplitAndJoinedFrames() throws Exception {
    MetaContextBase client = new MetaContextBase();
    List<Integer> sums = new ArrayList<>();
    client.localApi = (ClientApi) sums::add;
    ServerApiRemote remote = client.makeRemote(ClientApiMeta.INSTANCE);
    DataInOut stream = new DataInOut();
    ARFuture<Integer> first = remote.add(1, 10);
    // Each frame is what one call queued, prefixed with its length by TcpTransport.frame.
    stream.write(TcpTransport.frame(client.remoteDataToArray()));
    int[] ones = new int[100];
    Arrays.fill(ones, 1);
    remote.sum(ones);
    stream.write(TcpTransport.frame(client.remoteDataToArray()));
    ARFuture<Integer> last = remote.add(2, 10);
    stream.write(TcpTransport.frame(client.remoteDataToArray()));
    byte[] all = stream.toArray();
    // Reads end inside the first frame's payload and inside the second frame's two-byte length;
    // the last read holds the rest and the whole third frame.
    List<byte[]> reads = List.of(Arrays.copyOfRange(all, 0, 5), Arrays.copyOfRange(all, 5, 15),
        Arrays.copyOfRange(all, 15, all.length));
    // Each read hands back exactly one chunk, so the reader sees the boundaries chosen above and
    // then the end of the stream.
    InputStream in = new InputStream() {
      int next;

      @Override
      public int read() {
        throw new UnsupportedOperationException();
      }

      @Override
      public int read(byte[] b, int off, int len) {
        if (next == reads.size()) return -1;
        byte[] chunk = reads.get(next++);
        System.arraycopy(chunk, 0, b, off, chunk.length);
        return chunk.length;
      }
    };
    MetaContextBase server = new MetaContextBase();
    server.localApi = new SumService(server);
    // readLoop has to return once the stream gives -1 for the test to go on, and the answers queue
    // in the server context.
    new ConnectionReader<>(ServerApiMeta.INSTANCE, server, in, new BufferPool(64)).readLoop(() -> true);
    // All three answers are read in one batch: 1+10=11, the hundred ones give 100 through
    // sumResult, and 2+10=12.
    ClientApiMeta.INSTANCE.makeLocal(client, new DataInOutStatic(server.remoteDataToArray()));
    assertEquals(11, Await.value(first));
    assertEquals(List.of(100), sums);
    assertEquals(12, Await.value(last));
  }

  @Test
  void webSocketFrameIsUnmaskedByTheMaskBitOfItsSecondByte() throws Exception {
    // 0x83 sets the mask bit with length 3. The key bytes 1, 2, 3 and 4 were XORed into the
    // payload, so unmasking gives abc. The first byte 0x02 has no FIN bit, and the frame is still
    // read.
    byte[] frame = {0x02, (byte) 0x83, 1, 2, 3, 4, 'a' ^ 1, 'b' ^ 2, 'c' ^ 3};
    assertEquals("abc", new String(VirtualFastMetaServer.readWebSocketFrame(new ByteArrayInputStream(frame))));
    // The second byte, 2, has no mask bit, so the two payload bytes are taken as they are.
    byte[] plain = {(byte) 0x82, 2, 'h', 'i'};
    assertEquals("hi", new String(VirtualFastMetaServer.readWebSocketFrame(new ByteArrayInputStream(plain))));
  }

  @Test
  void webSocketControlFramesAreNotData() throws Exception {
    // A masked ping (0x89) with payload pg, an unmasked binary frame with x, a close frame (0x88)
    // with no payload, then a binary frame with y.
    byte[] frames = {(byte) 0x89, (byte) 0x82, 1, 2, 3, 4, 'p' ^ 1, 'g' ^ 2, (byte) 0x82, 1, 'x', (byte) 0x88, 0, (byte) 0x82, 1, 'y'};
    ByteArrayInputStream in = new ByteArrayInputStream(frames);
    // The ping gives an empty array rather than its payload, so callers can tell it carries no
    // data.
    assertEquals(0, VirtualFastMetaServer.readWebSocketFrame(in).length);
    assertEquals("x", new String(VirtualFastMetaServer.readWebSocketFrame(in)));
    // The close frame ends reading with null, and the frame after it is never read.
    assertNull(VirtualFastMetaServer.readWebSocketFrame(in));
  }
}
