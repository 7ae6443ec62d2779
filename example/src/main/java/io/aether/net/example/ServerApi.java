package io.aether.net.example;

import io.aether.utils.futures.ARFuture;

/**
 * What the example server serves.
 */
public interface ServerApi {
  /**
   * Command 1, answered with a result.
   */
  ARFuture<Integer> add(int a, int b);

  /**
   * Command 2, answered by calling the client's {@link ClientApi#sumResult}.
   */
  void sum(int[] numbers);
}
