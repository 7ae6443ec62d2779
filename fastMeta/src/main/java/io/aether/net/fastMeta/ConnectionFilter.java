package io.aether.net.fastMeta;

import java.net.URI;

/**
 * Decides whether a peer may connect.
 */
public interface ConnectionFilter {
  boolean accept(URI remoteUri, Object details);
}
