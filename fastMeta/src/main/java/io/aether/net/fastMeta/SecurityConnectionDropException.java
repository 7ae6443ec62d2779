package io.aether.net.fastMeta;

/**
 * Thrown where a peer breaks the protocol's limits; its connection is dropped.
 */
public class SecurityConnectionDropException extends RuntimeException {
  public SecurityConnectionDropException(String message) {
    super(message);
  }
}
