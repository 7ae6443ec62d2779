package io.aether.net.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aether.net.fastMeta.FastMetaServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FastMetaExampleTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;

  @BeforeEach
  void captureOutput() {
    stdout = System.out;
    System.setOut(new PrintStream(out, true));
  }

  @AfterEach
  void restoreOutput() {
    System.setOut(stdout);
  }

  /**
   * Binds port 0 to learn a port that is free now, then closes it so the server under test can
   * take it.
   */
  private static String port() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return String.valueOf(s.getLocalPort());
    }
  }

  @Test
  void callAddsTheNumbersOnANioServer() throws Exception {
    String uri = "tcp://127.0.0.1:" + port();
    FastMetaServer<ServerApi> server = FastMetaExample.serve(FastMetaExample.net("nio"), URI.create(uri));
    try {
      // 1+2-10=-7 is computed by three chained adds from a virtual client to the NIO server.
      assertEquals(0, FastMetaExample.run(new String[] {"call", "virtual", uri, "1", "2", "-10"}));
      assertTrue(out.toString().contains("sum: -7"), out.toString());
    } finally {
      server.stop();
    }
  }

  @Test
  void broadcastPrintsTheAnswer() throws Exception {
    int port;
    // UDP needs a port that is free for datagrams, so it comes from a DatagramSocket instead of
    // from port().
    try (DatagramSocket s = new DatagramSocket(0)) {
      port = s.getLocalPort();
    }
    String uri = "udp://127.0.0.1:" + port;
    FastMetaServer<ServerApi> server = FastMetaExample.serve(FastMetaExample.net("virtual"), URI.create(uri));
    try {
      // This takes the full five-second window, because broadcast listens that long before it
      // decides.
      assertEquals(0, FastMetaExample.run(new String[] {"broadcast", uri, "7", "8"}));
      assertTrue(out.toString().contains("sum: 15"), out.toString());
    } finally {
      server.stop();
    }
  }

  @Test
  void badInputIsRefusedAndASilentServerFails() throws Exception {
    // One number is too few, the next call has no port, and grpc is not an implementation name.
    assertEquals("give at least two numbers", assertThrows(IllegalArgumentException.class,
        () -> FastMetaExample.run(new String[] {"call", "netty", "tcp://127.0.0.1:1", "5"})).getMessage());
    assertThrows(IllegalArgumentException.class,
        () -> FastMetaExample.run(new String[] {"call", "netty", "tcp://127.0.0.1", "1", "2"}));
    assertThrows(IllegalArgumentException.class,
        () -> FastMetaExample.run(new String[] {"serve", "grpc", "tcp://127.0.0.1:1"}));
    // Nobody listens on the fresh port, so no answer arrives and call returns 1 after its timeout.
    assertEquals(1, FastMetaExample.run(new String[] {"call", "virtual", "tcp://127.0.0.1:" + port(), "1", "2"}));
  }
}
