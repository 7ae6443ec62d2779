/*
 * Single-method hook that maps one byte array to another.
 */
package io.aether.net.fastMeta;

public interface BytesConverter {
    byte[] apply(byte[] data);
}
