package io.aether.net.fastMeta.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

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
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class NettyTransportTest {
  private final NettyFastMetaNet net = new NettyFastMetaNet();

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"tcp", "ws", "wss", "udp"})
  void clientGetsTheSumFromTheServer(String scheme) throws Exception {
    Await.useTestKeystore();
    URI uri = URI.create(scheme + "://127.0.0.1:" + freePort());
    FastMetaServer<?> server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    try {
      Await.done(server.ready());
      ServerApiRemote remote = net.makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
      var first = remote.add(2, 3);
      remote.flush();
      assertEquals(5, Await.value(first));
      var second = remote.add(40, 2);
      remote.flush();
      assertEquals(42, Await.value(second));
      List<MetaContext> handlers = new ArrayList<>();
      server.handlers().forEach(handlers::add);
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
      SerializerPackNumber.INSTANCE.put(prefix, 60L * 1024 * 1024);
      socket.getOutputStream().write(prefix.toArray());
      InputStream in = socket.getInputStream();
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(-1, in.read()));
    } finally {
      Await.done(server.stop());
    }
  }
}
