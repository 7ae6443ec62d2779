/*
 * Loads the server key pair for wss listeners from a PKCS12 file and wraps it in a TLS SSLContext
 * that presents that key.
 */
package io.aether.net.virtual;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds the TLS context of wss servers from the PKCS12 keystore that the system properties
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword name.
 */
final class VirtualSslManager {
    private VirtualSslManager() {
    }

    /**
     * The uri is used only in the error message thrown when no keystore is configured.
     */
    static SSLContext buildSslContext(URI uri) throws Exception {
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null) {
            throw new IllegalStateException("No keystore for " + uri + ": set javax.net.ssl.keyStore");
        }
        // If the password property is unset, the empty password is used both to open the file and
        // to unlock its keys.
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A missing file, a wrong password or a file that is not PKCS12 makes this throw, and the
        // exception reaches the caller.
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random make JSSE use its defaults. Only the key side is
        // configured.
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }
}
