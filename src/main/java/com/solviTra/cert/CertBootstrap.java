package com.solviTra.cert;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Complemento del conector — descarga el certificado del servidor desde el backend
 * y <b>lo refresca bajo demanda</b> comparando huellas.
 * Se ejecuta al arrancar el jar, ANTES de levantar Spring.
 *
 * <h3>Lógica de refresco (SHA-256 del DER del cert)</h3>
 * <ul>
 *   <li>Si <b>falta</b> el cache local o vence <b>dentro de {@value #RENEW_THRESHOLD_DAYS} días</b> → descarga.</li>
 *   <li>Si no, consulta {@code GET conector/cert/version}; si el fingerprint remoto <b>difiere</b>
 *       del local → descarga (el cert cambió).</li>
 *   <li>Si <b>coincide</b> o no se puede consultar → <b>NO descarga</b>; solo apunta {@code server.ssl.*}
 *       al cache.</li>
 * </ul>
 *
 * <h3>Keystore ACTIVO</h3>
 * Apunta {@code server.ssl.key-store[-password] / key-password / key-alias} vía System Properties
 * al {@code connector.p12} cacheado, leyendo la password del sidecar {@code connector.pass}.
 *
 * <h3>Credenciales (ninguna viaja hardcodeada)</h3>
 * <ul>
 *   <li>{@code CONNECTOR_API_KEY} (entorno o propiedad del sistema): si se define el refresco se habilita;
 *       si no → se usa el keystore configurado.</li>
 *   <li>{@code CONNECTOR_BACKEND_URL} (entorno o propiedad del sistema, default {@link #DEFAULT_BACKEND}).</li>
 * </ul>
 * Cache del PKCS12 en {@code ~/.facfacil-conector/connector.p12} (+ {@code connector.pass}).
 */
public final class CertBootstrap {

    private static final Logger LOG = Logger.getLogger(CertBootstrap.class.getName());

    private static final String ALIAS = "pos";
    private static final int RENEW_THRESHOLD_DAYS = 21;
    private static final String DEFAULT_BACKEND = "https://back.conector.example/app/";

    private CertBootstrap() {}

    /**
     * The refresh is enabled only when CONNECTOR_API_KEY is non-blank. Otherwise the method
     * returns without setting server.ssl.* properties. Any exception is caught here, so main
     * always goes on to start Spring.
     */
    public static void run() {
        try {
            String apiKey = env("CONNECTOR_API_KEY", null);
            if (apiKey == null || apiKey.isBlank()) {
                LOG.info("Refresco de certificado deshabilitado (sin CONNECTOR_API_KEY). "
                        + "Se usa el keystore configurado / placeholder embebido.");
                return;
            }

            // El cache del certificado vive en el directorio del usuario, fuera del jar.
            Path dir = Path.of(System.getProperty("user.home"), ".facfacil-conector");
            Files.createDirectories(dir);
            Path p12 = dir.resolve("connector.p12");
            Path passFile = dir.resolve("connector.pass");
            String backend = env("CONNECTOR_BACKEND_URL", DEFAULT_BACKEND);
            // A trailing slash is added so that the relative paths "conector/cert..." resolve
            // under the base. For example, ".../app" becomes ".../app/conector/cert".
            if (!backend.endsWith("/")) {
                backend = backend + "/";
            }

            boolean needsRefresh = decideRefresh(p12, passFile, backend, apiKey);
            if (needsRefresh) {
                boolean ok = descargar(backend, apiKey, p12, passFile);
                // If the download fails but an older cache file exists, that cache is still
                // applied below, even when it is near expiry.
                if (!ok && !Files.exists(p12)) {
                    LOG.severe("No se pudo descargar el certificado y no hay cache. El conector arranca con el "
                            + "placeholder (el navegador NO confiará). Revisar internet / backend / CONNECTOR_API_KEY.");
                    return;
                }
            }

            if (Files.exists(p12)) {
                aplicarKeystore(p12, passFile);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Fallo en el bootstrap del certificado (se sigue con el keystore por defecto)", e);
        }
    }

    /** {@code true} si hay que descargar el cert. */
    private static boolean decideRefresh(Path p12, Path passFile, String backend, String apiKey) {
        if (!Files.exists(p12) || !Files.exists(passFile)) {
            LOG.info("No hay certificado en cache → se descargará.");
            return true;
        }
        try {
            X509Certificate local = leerCert(p12, leerPass(passFile));
            Instant notAfter = local.getNotAfter().toInstant();
            // With a 21-day threshold, a certificate expiring 20 days from now is refreshed, and
            // one expiring 30 days from now is kept.
            if (Instant.now().plus(RENEW_THRESHOLD_DAYS, ChronoUnit.DAYS).isAfter(notAfter)) {
                LOG.info("El certificado en cache vence pronto (" + notAfter + ") → se refresca.");
                return true;
            }
            String remoteFp = fingerprintRemoto(backend, apiKey);
            // The comparison ignores case because fingerprint() produces lowercase hex while the
            // backend may send uppercase.
            if (remoteFp != null && !remoteFp.equalsIgnoreCase(fingerprint(local))) {
                LOG.info("El backend tiene un certificado distinto → se refresca.");
                return true;
            }
            LOG.info("Certificado en cache vigente (vence " + notAfter + ") → no se descarga.");
            return false;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "No se pudo evaluar el cache; se intenta refrescar", e);
            return true;
        }
    }

    /**
     * This returns null on a non-200 status, a malformed body, a missing key, or an I/O error, and
     * callers treat null as "no information".
     */
    private static String fingerprintRemoto(String backend, String apiKey) {
        try {
            HttpResponse<String> r = http().send(get(backend + "conector/cert/version", apiKey).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                LOG.warning("conector/cert/version devolvió " + r.statusCode());
                return null;
            }
            // Gson parses a number value as a Double, so toString would not match a hex
            // fingerprint. The value is expected to be a JSON string.
            Map<?, ?> m = new Gson().fromJson(r.body(), Map.class);
            Object fp = m == null ? null : m.get("fingerprint");
            return fp == null ? null : fp.toString();
        } catch (Exception e) {
            LOG.warning("No se pudo consultar la versión del certificado (sin internet?): " + e.getMessage());
            return null;
        }
    }

    /** Descarga el PKCS12 + password y los guarda en el cache. */
    private static boolean descargar(String backend, String apiKey, Path p12, Path passFile) {
        try {
            HttpResponse<byte[]> r = http().send(get(backend + "conector/cert", apiKey).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() != 200 || r.body() == null || r.body().length == 0) {
                LOG.severe("conector/cert devolvió " + r.statusCode() + " (o cuerpo vacío).");
                return false;
            }
            // A missing X-Cert-Pass header is stored as an empty password.
            String pass = r.headers().firstValue("X-Cert-Pass").orElse("");
            Path tmp = p12.resolveSibling("connector.p12.tmp");
            Files.write(tmp, r.body());
            Files.move(tmp, p12, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(passFile, pass, StandardCharsets.UTF_8);
            LOG.info("Certificado del conector actualizado desde el backend (notAfter="
                    + r.headers().firstValue("X-Cert-NotAfter").orElse("?") + ").");
            return true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error descargando el certificado del backend", e);
            return false;
        }
    }

    /**
     * The password is applied to both the store and the key, so the backend must issue a PKCS12
     * where both passwords are the same and the entry is stored under the alias "pos".
     */
    private static void aplicarKeystore(Path p12, Path passFile) throws Exception {
        String pass = leerPass(passFile);
        System.setProperty("server.ssl.key-store", p12.toUri().toString());
        System.setProperty("server.ssl.key-store-password", pass);
        System.setProperty("server.ssl.key-password", pass);
        System.setProperty("server.ssl.key-alias", ALIAS);
        System.setProperty("server.ssl.key-store-type", "PKCS12");
        LOG.info("Keystore del conector apuntando al cache: " + p12);
    }

    // --- helpers ------------------------------------------------------------

    private static HttpClient http() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * The 5-second limit covers connecting only, and this 20-second timeout bounds the whole
     * request.
     */
    private static HttpRequest.Builder get(String url, String apiKey) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("X-Conector-Key", apiKey)
                .GET();
    }

    private static X509Certificate leerCert(Path p12, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            // Surrounding whitespace was trimmed from the password when it was read, so passwords
            // with leading or trailing spaces will not load.
            ks.load(in, pass == null ? new char[0] : pass.toCharArray());
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
        if (cert == null) {
            throw new IllegalStateException("El cache no tiene el alias '" + ALIAS + "'");
        }
        return cert;
    }

    private static String leerPass(Path passFile) throws Exception {
        return Files.exists(passFile) ? Files.readString(passFile, StandardCharsets.UTF_8).trim() : "";
    }

    /**
     * This is the SHA-256 of the DER encoding as 64 lowercase hex characters. Each byte gives two
     * digits, for example 0x0a becomes "0a".
     */
    private static String fingerprint(X509Certificate cert) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The environment variable takes precedence. A blank environment value falls back to the
     * system property of the same name, and a blank result there returns def.
     */
    private static String env(String key, String def) {
        String v = System.getenv(key);
        if (v == null || v.isBlank()) {
            v = System.getProperty(key);
        }
        return v == null || v.isBlank() ? def : v;
    }
}
