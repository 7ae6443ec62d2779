package io.aether.net.fastMeta;

/**
 * Getter for context
 */
public interface FastFutureContextGetter {
  FastFutureContext getFastFutureContext();
}
