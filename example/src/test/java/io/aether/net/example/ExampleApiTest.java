/*
 * Runs the example protocol between two MetaContextBase objects with no network. Calls on a remote
 * queue bytes in one context, and deliver feeds them to the other side's makeLocal and then
 * carries the answers back. The server context holds a SumService built on itself, so its
 * sumResult answers also queue in the server context, and the client's local API records them in
 * sums.
 */
package io.aether.net.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.RemoteApiFuture;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

/**
 * Calls through the example API between two contexts in memory.
 */
class ExampleApiTest {
  private final List<Integer> sums = new ArrayList<>();
  private final MetaContextBase client = new MetaContextBase();
  private final MetaContextBase server = new MetaContextBase();

  ExampleApiTest() {
    client.localApi = (ClientApi) sums::add;
    server.localApi = new SumService(server);
  }

  /** Moves what the client queued to the server, and the server's answer back. */
  private void deliver() {
    // The server must read first, because its answers are queued only once it has handled the
    // client's commands.
    ServerApiMeta.INSTANCE.makeLocal(server, new DataInOutStatic(client.remoteDataToArray()));
    ClientApiMeta.INSTANCE.makeLocal(client, new DataInOutStatic(server.remoteDataToArray()));
  }

  private static <T> T valueOf(ARFuture<T> future) {
    AtomicReference<T> value = new AtomicReference<>();
    // There is no waiting here: the value is returned only if the callback has run by the time to
    // returns, and null otherwise. The tests call this after deliver.
    future.to(value::set);
    return value.get();
  }

  @Test
  void addIsAnsweredWithTheSumAndEachCallHasItsOwnRequest() {
    ServerApiRemote remote = client.makeRemote(ClientApiMeta.INSTANCE);
    ARFuture<Integer> first = remote.add(2, 3);
    ARFuture<Integer> second = remote.add(40, -50);
    // Nothing has been delivered yet, so no answer can exist.
    assertFalse(first.isDone());
    deliver();
    // Each add got its own request id, so the answers 2+3=5 and 40-50=-10 reach the right futures.
    assertEquals(5, valueOf(first));
    assertEquals(-10, valueOf(second));
  }

  @Test
  void sumIsAnsweredThroughTheClientsOwnApi() {
    client.makeRemote(ClientApiMeta.INSTANCE).sum(new int[] {1, 2, 3, 4});
    deliver();
    // 1+2+3+4=10 is recorded by the client's own API rather than by a future.
    assertEquals(List.of(10), sums);
  }

  @Test
  void aResultNoRequestWaitsForIsRefused() {
    // Id 77 was never registered on the client, and byte 9 is no command the server reads.
    server.sendResultToRemote(77, new byte[4]);
    assertThrows(IllegalStateException.class,
        () -> ClientApiMeta.INSTANCE.makeLocal(client, new DataInOutStatic(server.remoteDataToArray())));
    assertThrows(IllegalStateException.class,
        () -> ServerApiMeta.INSTANCE.makeLocal(server, new DataInOutStatic(new byte[] {9})));
  }

  @Test
  void remoteApiFutureRunsQueuedTasksOnceAndPermanentOnesEveryTime() {
    RemoteApiFuture<ServerApiRemote> pending = new RemoteApiFuture<>(ClientApiMeta.INSTANCE);
    AtomicInteger once = new AtomicInteger();
    AtomicInteger always = new AtomicInteger();
    pending.run(api -> once.incrementAndGet());
    pending.addPermanent(api -> always.incrementAndGet());
    ARFuture<Integer> result = pending.runRes(api -> api.add(20, 22));
    // Two rounds: the run task is consumed by the first, while the permanent one runs in both,
    // giving once=1 and always=2. The permanent task keeps pending non-empty.
    pending.executeAll(client, AFuture.make());
    pending.executeAll(client, AFuture.make());
    assertEquals(1, once.get());
    assertEquals(2, always.get());
    assertFalse(pending.isEmpty());
    // The add queued through runRes sits in the client's outgoing data and is answered here with
    // 20+22=42.
    deliver();
    assertEquals(42, valueOf(result));
  }
}
