/*
 * Test helpers shared by the transport tests. value and done turn library futures into blocking
 * waits capped at 15 seconds. useTestKeystore gives TLS schemes such as wss a certificate through
 * the standard javax.net.ssl system properties.
 */
package io.aether.net.example;

import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: waits for futures, and makes the test keystore that TLS servers and clients use.
 */
public final class Await {
  private Await() {
  }

  public static <T> T value(ARFuture<T> future) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // A failure completes the bridge exceptionally, so get throws ExecutionException; if no answer
    // comes in time, get throws TimeoutException.
    future.to(result::complete).onError(result::completeExceptionally);
    return result.get(15, TimeUnit.SECONDS);
  }

  public static void done(AFuture future) throws Exception {
    CompletableFuture<Void> result = new CompletableFuture<>();
    // Only completion is bridged, so done just waits for the future to finish.
    future.to(() -> result.complete(null));
    result.get(15, TimeUnit.SECONDS);
  }

  /**
   * A self-signed PKCS12 keystore for 127.0.0.1, named as both key and trust store.
   */
  public static synchronized void useTestKeystore() throws Exception {
    // The property doubles as a marker: once it is set, later calls in the same JVM reuse that
    // keystore. synchronized keeps parallel tests from running keytool twice.
    if (System.getProperty("javax.net.ssl.keyStore") != null) return;
    Path file = Files.createTempDirectory("fastmeta-tls").resolve("test.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", file.toString(), "-storepass", "changeit", "-keypass", "changeit")
        .inheritIO().start();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    System.setProperty("javax.net.ssl.keyStore", file.toString());
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    // The same file serves as the trust store, so clients in this JVM trust the self-signed
    // certificate.
    System.setProperty("javax.net.ssl.trustStore", file.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }
}
