/*
 * Builds a server TLS context for wss/https from the keystore file named by system properties. It
 * fails with IllegalStateException when the path property is unset or when the store cannot be
 * loaded.
 */
package io.aether.net.fastMeta.netty;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;

/**
 * Builds the TLS context of wss/https servers from the PKCS12 keystore that the system properties
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword name.
 */
final class LocalSslManager {
    /**
     * Only the static builder is used, so no instances are made.
     */
    private LocalSslManager() {
    }

    static SslContext buildSslContext(URI uri) {
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null) {
            throw new IllegalStateException("No keystore for " + uri + ": set javax.net.ssl.keyStore");
        }
        // An unset password becomes empty, and the same password unlocks both the store and its
        // keys.
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            return SslContextBuilder.forServer(kmf).build();
        } catch (Exception e) {
            // Any load or key failure is wrapped with the URI in the message.
            throw new IllegalStateException("Failed to build the TLS context for " + uri, e);
        }
    }
}
