package io.aether.net.fastMeta;

/**
 * The context of one connection, or of one datagram peer.
 */
public interface MetaContext extends FastFutureContext {
  /**
   * Tells the context whether its peer can be written to now.
   */
  void fireWritable(boolean writable);

  /**
   * 1 = client IP, 2 = client port; null where unknown.
   */
  default Object getProperty(int key) {
    return null;
  }

  /**
   * The local API that commands from the peer call.
   */
  Object getLocalApi();

  default <RT> RT makeRemote(FastMetaApi<?, RT> meta) {
    return meta.makeRemote(this);
  }
}
