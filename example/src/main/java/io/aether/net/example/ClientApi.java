package io.aether.net.example;

/**
 * What the example client serves to the server.
 */
public interface ClientApi {
  /**
   * Command 1.
   */
  void sumResult(int sum);
}
