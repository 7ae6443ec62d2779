/*
 * Tests the NIO server, giving each test a fresh server on a free TCP port and closing the net
 * afterwards. A Netty client checks chained requests. Raw sockets check how the server splits its
 * input into length-prefixed frames and that it closes connections on an oversized prefix and on
 * stop. The last test checks which schemes this net accepts.
 */
package io.aether.net.fastMeta.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import io.aether.net.example.Await;
import io.aether.net.example.ClientApi;
import io.aether.net.example.ClientApiMeta;
import io.aether.net.example.ServerApiMeta;
import io.aether.net.example.ServerApiRemote;
import io.aether.net.example.SumService;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.fastMeta.netty.NettyFastMetaNet;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NioServerTest {
  private final NioFastMetaNet net = new NioFastMetaNet();
  private URI uri;
  private FastMetaServer<?> server;

  @BeforeEach
  void start() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      // The probe socket is closed before the server binds its port.
      uri = URI.create("tcp://127.0.0.1:" + s.getLocalPort());
    }
    server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    Await.done(server.ready());
  }

  @AfterEach
  void stop() {
    net.close();
  }

  @Test
  void nettyClientGetsTheSumOfSeveralRequestsInARow() throws Exception {
    ServerApiRemote remote = new NettyFastMetaNet().makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE,
        (ClientApi) sum -> { });
    int total = 0;
    for (int i = 1; i <= 5; i++) {
      // Each add takes the previous total: 0+1, 1+2, 3+3, 6+4 and 10+5 end at 15.
      ARFuture<Integer> next = remote.add(total, i);
      remote.flush();
      total = Await.value(next);
    }
    assertEquals(15, total);
    List<Object> handlers = new ArrayList<>();
    server.handlers().forEach(handlers::add);
    // All five requests used a single connection.
    assertEquals(1, handlers.size());
  }

  /** What ctx queued, prefixed with its length. */
  private static byte[] frame(MetaContextBase ctx) {
    byte[] payload = ctx.remoteDataToArray();
    DataInOut out = new DataInOut();
    // Uses the same packed length prefix that the server reads before each payload.
    SerializerPackNumber.INSTANCE.put(out, payload.length);
    out.write(payload);
    return out.toArray();
  }

  @Test
  void splitFramesAndSeveralFramesInOneWriteAreHandled() throws Exception {
    MetaContextBase ctx = new MetaContextBase();
    List<Integer> sums = new ArrayList<>();
    ctx.localApi = (ClientApi) sums::add;
    ServerApiRemote remote = ctx.makeRemote(ClientApiMeta.INSTANCE);
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", uri.getPort()));
      OutputStream out = socket.getOutputStream();
      int[] ones = new int[100];
      Arrays.fill(ones, 1);
      remote.sum(ones);
      byte[] split = frame(ctx);
      // The payload of the 100-int sum takes 402 bytes, so its length needs a two-byte prefix.
      assertEquals(2, split.length - 402, "a two-byte length prefix");
      // Sending one byte and then pausing splits the frame inside its length prefix. The server
      // must keep the partial prefix and finish it from the next read.
      out.write(split, 0, 1);
      out.flush();
      Thread.sleep(200);
      out.write(split, 1, split.length - 1);
      DataInOut twoFrames = new DataInOut();
      ARFuture<Integer> first = remote.add(3, 4);
      twoFrames.write(frame(ctx));
      ARFuture<Integer> second = remote.add(5, 6);
      twoFrames.write(frame(ctx));
      // Two whole frames go in one write, and the server must find the second frame after the
      // first.
      out.write(twoFrames.toArray());
      InputStream in = socket.getInputStream();
      // Answers come back in request order, each as a one-byte length prefix plus its payload: 1+5
      // bytes for sumResult, then 1+9 bytes for each add result.
      byte[] answers = in.readNBytes(6 + 10 + 10);
      // The offsets skip each prefix: payloads start at 1 (length 5), 6+1=7 (length 9) and
      // 6+10+1=17 (length 9).
      ClientApiMeta.INSTANCE.makeLocal(ctx, new DataInOutStatic(answers, 1, 5));
      ClientApiMeta.INSTANCE.makeLocal(ctx, new DataInOutStatic(answers, 7, 9));
      ClientApiMeta.INSTANCE.makeLocal(ctx, new DataInOutStatic(answers, 17, 9));
      // A hundred ones add up to 100, and 3+4=7 and 5+6=11 land in their own futures.
      assertEquals(List.of(100), sums);
      assertEquals(7, Await.value(first));
      assertEquals(11, Await.value(second));
    }
  }

  @Test
  void sizePrefixPastTheReadBufferClosesTheConnection() throws Exception {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", uri.getPort()));
      DataInOut prefix = new DataInOut();
      // The test expects a frame length of 70000 to exceed what the server buffers for one frame,
      // so the connection must close.
      SerializerPackNumber.INSTANCE.put(prefix, 70000);
      socket.getOutputStream().write(prefix.toArray());
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(-1, socket.getInputStream().read()));
    }
  }

  @Test
  void stoppingTheServerClosesItsConnections() throws Exception {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", uri.getPort()));
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        while (!server.handlers().iterator().hasNext()) Thread.sleep(10);
        Await.done(server.stop());
        // -1 means the server closed the socket.
        assertEquals(-1, socket.getInputStream().read());
      });
    }
  }

  @Test
  void wsAndUdpAreRefused() {
    for (String scheme : new String[] {"ws", "udp"}) {
      // ws and udp are known schemes that this net does not implement. http is no scheme at all
      // for it and gets a different exception.
      assertThrows(UnsupportedOperationException.class,
          () -> net.makeServer(URI.create(scheme + "://127.0.0.1:1"), ServerApiMeta.INSTANCE, SumService::new));
    }
    assertThrows(IllegalArgumentException.class,
        () -> net.makeServer(URI.create("http://127.0.0.1:1"), ServerApiMeta.INSTANCE, SumService::new));
  }
}
