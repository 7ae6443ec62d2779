/*
 * Command-line front end that starts a server on one of three transports or calls one as a client.
 * run picks the mode from the arguments and checks them with net, uri and numbers, then hands off
 * to serve, call or broadcast. Each mode returns the process exit code, and main turns any
 * exception into a printed message and code 1. All modes share ANSWER_SECONDS as their wait limit:
 * for the server to start, for each answer, and for the broadcast listening window.
 */
package io.aether.net.example;

import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.nio.NioFastMetaNet;
import io.aether.net.fastMeta.netty.NettyFastMetaNet;
import io.aether.net.virtual.VirtualFastMetaNet;
import io.aether.utils.futures.ARFuture;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's caller, from the command line:
 * <pre>
 *   serve &lt;netty|nio|virtual&gt; &lt;uri&gt;
 *   call &lt;netty|virtual&gt; &lt;uri&gt; &lt;n&gt; &lt;n&gt;...
 *   broadcast &lt;uri&gt; &lt;n&gt; &lt;n&gt;...
 * </pre>
 */
public final class FastMetaExample {
  static final long ANSWER_SECONDS = 5;
  private static final String USAGE = """
      usage: serve <netty|nio|virtual> <uri>
             call <netty|virtual> <uri> <n> <n>...
             broadcast <uri> <n> <n>...""";

  private FastMetaExample() {
  }

  public static void main(String[] args) {
    int code;
    try {
      code = run(args);
    } catch (Exception e) {
      // For an exception without a message, its toString is printed instead, which at least names
      // the class.
      System.err.println("error: " + (e.getMessage() != null ? e.getMessage() : e));
      code = 1;
    }
    // exit carries the code to the shell; returning from main would not.
    System.exit(code);
  }

  static int run(String[] args) throws Exception {
    if (args.length == 3 && args[0].equals("serve")) {
      FastMetaServer<ServerApi> server = serve(net(args[1]), uri(args[2]));
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      // The latch is never counted down, so serve blocks here until the process ends and the
      // shutdown hook stops the server. This branch never returns normally.
      new CountDownLatch(1).await();
    }
    // In the end call needs at least five arguments, because numbers demands two numbers after the
    // implementation and the uri.
    if (args.length >= 3 && args[0].equals("call")) {
      return call(net(args[1]), uri(args[2]), numbers(args, 3));
    }
    if (args.length >= 2 && args[0].equals("broadcast")) {
      return broadcast(uri(args[1]), numbers(args, 2));
    }
    throw new IllegalArgumentException(USAGE);
  }

  static FastMetaNet net(String name) {
    return switch (name) {
      case "netty" -> new NettyFastMetaNet();
      case "nio" -> new NioFastMetaNet();
      case "virtual" -> new VirtualFastMetaNet();
      default -> throw new IllegalArgumentException("unknown implementation: " + name + " (netty, nio or virtual)");
    };
  }

  static URI uri(String text) {
    URI uri = URI.create(text);
    if (uri.getPort() < 1 || uri.getPort() > 65535) {
      throw new IllegalArgumentException("bad port in " + text);
    }
    return uri;
  }

  static int[] numbers(String[] args, int from) {
    if (args.length - from < 2) {
      throw new IllegalArgumentException("give at least two numbers");
    }
    // A non-integer argument makes parseInt throw NumberFormatException, which is an
    // IllegalArgumentException that main prints.
    return Arrays.stream(args, from, args.length).mapToInt(Integer::parseInt).toArray();
  }

  static FastMetaServer<ServerApi> serve(FastMetaNet net, URI uri) throws Exception {
    FastMetaServer<ServerApi> server = net.makeServer(uri, ServerApiMeta.INSTANCE, SumService::new);
    CompletableFuture<Void> ready = new CompletableFuture<>();
    // Bridges the library's ready future to a CompletableFuture so that the wait can have a
    // timeout.
    server.ready().to(() -> ready.complete(null));
    try {
      ready.get(ANSWER_SECONDS, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      // Stops the half-started server so it is not left running after the failure.
      server.stop();
      throw new IllegalStateException("the server on " + uri + " did not start");
    }
    System.out.println("serving " + uri + " with " + net.getClass().getSimpleName());
    return server;
  }

  /**
   * Adds the numbers by calling the server's add once per number on the running sum.
   */
  static int call(FastMetaNet net, URI uri, int[] numbers) throws Exception {
    // sumResult answers are ignored here, because call only uses add.
    ServerApiRemote server = net.makeClient(uri, ClientApiMeta.INSTANCE, ClientApiMeta.INSTANCE, (ClientApi) sum -> { });
    int sum = 0;
    for (int n : numbers) {
      // Each add takes the previous answer as its first operand, so the calls run one after
      // another. For 1, 2, -10 they are add(0,1)=1, add(1,2)=3 and add(3,-10)=-7.
      ARFuture<Integer> next = server.add(sum, n);
      // flush hands the queued request on before its answer is awaited.
      server.flush();
      CompletableFuture<Integer> answer = new CompletableFuture<>();
      // A failed answer completes the bridge exceptionally, so get throws ExecutionException,
      // which main prints with exit code 1.
      next.to(answer::complete).onError(answer::completeExceptionally);
      try {
        sum = answer.get(ANSWER_SECONDS, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
        System.err.println("no answer from " + uri + " within " + ANSWER_SECONDS + " s");
        return 1;
      }
    }
    System.out.println("sum: " + sum);
    return 0;
  }

  /**
   * Sends the numbers to whoever listens at the address; each answer arrives through the client's
   * own API.
   */
  static int broadcast(URI uri, int[] numbers) throws Exception {
    AtomicInteger answers = new AtomicInteger();
    // broadcast always uses the virtual implementation, whatever the listeners run. Every
    // listener's reply arrives as a sumResult call on this client API.
    FastMetaBroadcast<ClientApi> broadcast = new VirtualFastMetaNet().makeBroadcastClient(uri, ClientApiMeta.INSTANCE,
        ctx -> sum -> {
          System.out.println("sum: " + sum);
          // The counter is atomic because the callback writes it while this thread reads it after
          // the wait.
          answers.incrementAndGet();
        });
    try {
      broadcast.send(ClientApiMeta.INSTANCE, server -> server.sum(numbers));
      // Waits out the whole window rather than stopping at the first reply, so answers from
      // several listeners can all be printed.
      Thread.sleep(TimeUnit.SECONDS.toMillis(ANSWER_SECONDS));
    } finally {
      // destroy is in finally so the client is torn down even if send throws.
      broadcast.destroy(true);
    }
    if (answers.get() == 0) {
      System.err.println("no answer from " + uri + " within " + ANSWER_SECONDS + " s");
      return 1;
    }
    return 0;
  }
}
