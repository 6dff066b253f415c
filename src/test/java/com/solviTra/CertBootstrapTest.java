/*
 * Tests CertBootstrap.run() with user.home pointed at a temporary directory and the key passed as
 * the CONNECTOR_API_KEY system property. A Backend process on port 9302 with key "clave-prueba"
 * answers each run. Each test calls run() and then checks the keystore cached at
 * ~/.facfacil-conector/connector.p12 and the server.ssl.key-store property. Cleanup kills the
 * backend and resets the properties, because system properties are JVM-wide and would otherwise
 * carry into the next test.
 */
package com.solviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solviTra.cert.CertBootstrap;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/** CertBootstrap.run(), como corre antes de Spring, contra el backend de stubs/. */
class CertBootstrapTest {

    /**
     * Every SSL property that run() may set, cleared after each test so one test's keystore does
     * not reach the next.
     */
    static final String[] SSL = {"server.ssl.key-store", "server.ssl.key-store-password", "server.ssl.key-password",
        "server.ssl.key-alias", "server.ssl.key-store-type"};
    /**
     * Read once at class load, so each test can put back the real home it replaced.
     */
    static final String HOME = System.getProperty("user.home");

    @TempDir
    Path dir;
    Path cache;
    /**
     * Changes with each backend start. A fresh directory has no backend.p12, so Backend creates a
     * new certificate there.
     */
    Path backendDir;
    Process backend;

    @BeforeEach
    void preparar() throws Exception {
        // Set before any run(), so the cache lands inside the temporary directory.
        System.setProperty("user.home", dir.toString());
        System.setProperty("CONNECTOR_API_KEY", "clave-prueba");
        cache = dir.resolve(".facfacil-conector").resolve("connector.p12");
        iniciarBackend();
    }

    @AfterEach
    void restaurar() throws Exception {
        // Waits for the process to end so port 9302 is free for the next backend.
        backend.destroyForcibly().waitFor();
        System.setProperty("user.home", HOME);
        System.clearProperty("CONNECTOR_API_KEY");
        for (String p : SSL) {
            System.clearProperty(p);
        }
    }

    @Test
    void descargaElCertificadoYElConectorLoSirve() throws Exception {
        CertBootstrap.run();
        // Files.mismatch gives -1 only for identical contents, so the cache is a byte-for-byte
        // copy of what the backend served.
        assertEquals(-1, Files.mismatch(cache, backendDir.resolve("backend.p12")));
        assertEquals(cache.toUri().toString(), System.getProperty("server.ssl.key-store"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(cache)) {
            // The password comes from the connector.pass file that run() writes next to the cache.
            ks.load(in, Files.readString(cache.resolveSibling("connector.pass")).toCharArray());
        }
        // Trusts only the trusted-certificate entries of the downloaded store. Backend adds one
        // such entry ("pos-confianza"), so the handshake accepts that certificate and nothing
        // else.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext soloElDescargado = SSLContext.getInstance("TLS");
        soloElDescargado.init(null, tmf.getTrustManagers(), null);
        // Uses port 9198, not the 9199 of the @SpringBootTest classes. The context picks up the
        // SSL properties that run() left.
        try (ConfigurableApplicationContext conector = SpringApplication.run(SolviTraApplication.class,
                "--server.port=9198")) {
            conector.getBean(SolviTraApplication.class).dispose();
            // The host name matches the CN and SAN of the Backend certificate, and the test needs
            // it to resolve to this machine.
            HttpsURLConnection c = (HttpsURLConnection) new URL(
                    "https://pos.conector.example:9198/app/testPos").openConnection();
            c.setSSLSocketFactory(soloElDescargado.getSocketFactory());
            assertEquals(200, c.getResponseCode());
        }
    }

    @Test
    void soloDescargaSiElCertificadoCambiaOVencePronto() throws Exception {
        CertBootstrap.run();
        FileTime descargado = Files.getLastModifiedTime(cache);
        // A second run against the same certificate must not rewrite the file, so its modification
        // time is unchanged.
        CertBootstrap.run();
        assertEquals(descargado, Files.getLastModifiedTime(cache));

        backend.destroyForcibly().waitFor();
        // A restart in a new directory gives a new certificate. Its fingerprint no longer matches,
        // so run() downloads it again.
        iniciarBackend();
        CertBootstrap.run();
        assertEquals(-1, Files.mismatch(cache, backendDir.resolve("backend.p12")));

        Files.delete(cache);
        // Puts in place a cache valid for 10 days, with its password in connector.pass. run()
        // replaces it even though the backend certificate has not changed.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "pos", "-keyalg", "RSA", "-validity", "10", "-dname", "CN=pos.conector.example",
                "-storetype", "PKCS12", "-keystore", cache.toString(), "-storepass", "vence-pronto", "-keypass", "vence-pronto")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Files.writeString(cache.resolveSibling("connector.pass"), "vence-pronto");
        CertBootstrap.run();
        assertEquals(-1, Files.mismatch(cache, backendDir.resolve("backend.p12")));
    }

    @Test
    void sinBackendUsaElCacheYSinClaveValidaNoTocaElKeystore() throws Exception {
        CertBootstrap.run();
        // With the backend down, run() still points server.ssl.key-store at the existing cache.
        backend.destroyForcibly().waitFor();
        System.clearProperty("server.ssl.key-store");
        CertBootstrap.run();
        assertEquals(cache.toUri().toString(), System.getProperty("server.ssl.key-store"));

        System.clearProperty("server.ssl.key-store");
        // Without an API key, nothing is set, even with the cache present.
        System.clearProperty("CONNECTOR_API_KEY");
        CertBootstrap.run();
        assertNull(System.getProperty("server.ssl.key-store"));

        iniciarBackend();
        Files.delete(cache);
        System.setProperty("CONNECTOR_API_KEY", "otra-clave");
        // The wrong key gets 401 from Backend, so no file is written and no property is set.
        CertBootstrap.run();
        assertFalse(Files.exists(cache));
        assertNull(System.getProperty("server.ssl.key-store"));
    }

    private void iniciarBackend() throws Exception {
        // A new subdirectory on each call, so each start creates a certificate.
        backendDir = Files.createTempDirectory(dir, "backend");
        backend = Stub.iniciar(backendDir, "Backend.java", 9302, "clave-prueba");
    }
}
