/*
 * The server's handle on one client, made by ServerApiMeta.makeRemote: ClientApi calls plus flush.
 */
package io.aether.net.example;

import io.aether.net.fastMeta.RemoteApi;

public interface ClientApiRemote extends ClientApi, RemoteApi {
}
