/*
 * Tests the Netty implementation with the example API. It checks a round trip over each scheme, a
 * server dropping a connection that announces too large a frame, and a failed bind still ending
 * ready. It also checks a UDP filter refusing its first sender, whether a client reconnects after
 * close or after a failed WebSocket upgrade, and how ByteBufDataIO writes into a buffer of limited
 * capacity. Plain java.net sockets act as the peer where a test must watch the raw connection.
 */
package io.aether.net.fastMeta.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aether.net.example.Await;
import io.aether.net.example.ClientApi;
import io.aether.net.example.ClientApiMeta;
import io.aether.net.example.ServerApiMeta;
import io.aether.net.example.ServerApiRemote;
import io.aether.net.example.SumService;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class NettyTransportTest {
  private final NettyFastMetaNet net = new NettyFastMetaNet();

  /**
   * Binds port 0 to learn a free port and releases it at once for the server under test.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"tcp", "ws", "wss", "udp"})
  void clientGetsTheSumFromTheServer(String scheme) throws Exception {
    // The keystore is set up for every scheme, but only wss uses TLS.
    Await.useTestKeystore();
    URI uri = URI.create(scheme + "://127.0.0.1:" + freePort());
    FastMetaServer<?> server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    try {
      Await.done(server.ready());
      ServerApiRemote remote = net.makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
      var first = remote.add(2, 3);
      // Each request is flushed before its answer is awaited.
      remote.flush();
      assertEquals(5, Await.value(first));
      var second = remote.add(40, 2);
      remote.flush();
      assertEquals(42, Await.value(second));
      List<MetaContext> handlers = new ArrayList<>();
      server.handlers().forEach(handlers::add);
      // Both requests went through one server-side context, so the client kept a single
      // connection.
      assertEquals(1, handlers.size());
    } finally {
      Await.done(server.stop());
    }
  }

  @Test
  void frameLengthPastTheLimitDropsTheConnection() throws Exception {
    URI uri = URI.create("tcp://127.0.0.1:" + freePort());
    FastMetaServer<?> server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    try (Socket socket = new Socket()) {
      Await.done(server.ready());
      socket.connect(new java.net.InetSocketAddress("127.0.0.1", uri.getPort()));
      DataInOut prefix = new DataInOut();
      // Announces a 60 MiB frame with no payload; the server must close rather than wait for that
      // many bytes.
      SerializerPackNumber.INSTANCE.put(prefix, 60L * 1024 * 1024);
      socket.getOutputStream().write(prefix.toArray());
      InputStream in = socket.getInputStream();
      // A read of -1 means the server closed the socket, and the preemptive timeout fails the test
      // if it stays open.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(-1, in.read()));
    } finally {
      Await.done(server.stop());
    }
  }

  @Test
  void bindFailureEndsTheReadyFuture() throws Exception {
    // Holding the port with another socket makes the server's bind fail.
    try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      FastMetaServer<?> server = net.makeServer(URI.create("tcp://127.0.0.1:" + taken.getLocalPort()),
          ServerApiMeta.INSTANCE, SumService::new);
      // The test passes once ready is done by any outcome, so it only proves that the future does
      // not stay pending.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        while (!server.ready().isDone()) Thread.sleep(10);
      });
    }
  }

  @Test
  void udpFilterRefusesTheSender() throws Exception {
    URI uri = URI.create("udp://127.0.0.1:" + freePort());
    CompletableFuture<URI> asked = new CompletableFuture<>();
    // asked.complete returns true only on its first call, so the filter refuses the first sender
    // it is asked about and records that sender's URI.
    var server = new NettyFastMetaServer<>(net, uri, ServerApiMeta.INSTANCE, (remote, details) -> !asked.complete(remote),
        SumService::new);
    try {
      Await.done(server.ready());
      ServerApiRemote remote = net.makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
      remote.add(1, 2);
      remote.flush();
      assertEquals("udp", asked.get(10, TimeUnit.SECONDS).getScheme());
      // The refused sender got no handler.
      assertTrue(!server.handlers().iterator().hasNext());
    } finally {
      Await.done(server.stop());
    }
  }

  @Test
  void closedClientDoesNotReconnect() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      // accept waits at most five seconds, so a missing connection fails the test instead of
      // hanging it.
      listener.setSoTimeout(5000);
      var client = new NettyFastMetaClient<>(net, URI.create("tcp://127.0.0.1:" + listener.getLocalPort()),
          ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
      ServerApiRemote remote = client.getMetaContext().makeRemote(ClientApiMeta.INSTANCE);
      remote.add(1, 2);
      remote.flush();
      try (Socket first = listener.accept()) {
        first.setSoTimeout(5000);
        // At least one byte of the add request arrived on the first connection.
        assertTrue(first.getInputStream().read() >= 0);
        client.close();
        // Reading to the end confirms that the client closed its side.
        first.getInputStream().readAllBytes();
      }
      listener.setSoTimeout(3000);
      // No second connection within three seconds means the closed client did not reconnect.
      assertThrows(SocketTimeoutException.class, listener::accept);
    }
  }

  @Test
  void webSocketClientReconnectsAfterAFailedUpgrade() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      listener.setSoTimeout(5000);
      var client = new NettyFastMetaClient<>(net, URI.create("ws://127.0.0.1:" + listener.getLocalPort()),
          ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
      // Closing right after accept makes the WebSocket upgrade fail. The second accept succeeds
      // only if the client connects again within the five-second timeout.
      listener.accept().close();
      listener.accept().close();
      client.close();
    }
  }

  @Test
  void byteBufDataIoWritesWhatTheBufferCanGrowTo() {
    // The buffer starts at 4 bytes and may grow to 64.
    ByteBuf buf = Unpooled.buffer(4, 64);
    ByteBufDataIO out = new ByteBufDataIO(buf);
    DataInOut grown = new DataInOut();
    grown.write(new byte[40], 0, 40);
    // All 40 bytes fit by growing the buffer, and the source is read to its end.
    out.write(grown);
    assertEquals(40, buf.readableBytes());
    assertEquals(0, grown.getSizeForRead());
    DataInOutStatic past = new DataInOutStatic(new byte[30]);
    // Only 64-40=24 of the 30 bytes fit, so 6 stay unread in the source.
    out.write(past);
    assertEquals(64, buf.readableBytes());
    assertEquals(6, past.getSizeForRead());
  }
}
