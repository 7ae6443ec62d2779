/*
 * One ServerApi instance per connection context: add answers at once, and sum answers by calling
 * that connection's client back.
 */
package io.aether.net.example;

import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.futures.ARFuture;

/**
 * The example server's API for one connection.
 */
public class SumService implements ServerApi {
  private final MetaContext ctx;

  public SumService(MetaContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public ARFuture<Integer> add(int a, int b) {
    ARFuture<Integer> result = ARFuture.make();
    // int addition wraps on overflow, and the future is already complete when it is returned.
    result.set(a + b);
    return result;
  }

  @Override
  public void sum(int[] numbers) {
    int total = 0;
    for (int n : numbers) total += n;
    // The remote is built from this connection's context, and the flush sends the answer without
    // waiting for anything else.
    ClientApiRemote client = ctx.makeRemote(ServerApiMeta.INSTANCE);
    client.sumResult(total);
    client.flush();
  }
}
