/*
 * Reemplazo del backend de facturación para probar el conector en esta PC. No es el backend
 * real: sirve el certificado del conector (conector/cert y conector/cert/version) y el PDF de una
 * factura (impresion/factura), todo calculado aquí. Solo usa el JDK.
 *
 * Uso: java stubs/Backend.java PUERTO API_KEY
 * El PKCS12 que entrega queda en ./backend.p12 (clave "backend"); si falta, se crea uno nuevo con
 * keytool, así que borrarlo cambia el certificado.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Loads ./backend.p12, creating it with keytool when it is missing, and computes the SHA-256
 * fingerprint of its "pos" certificate. Requests to /conector/cert need the X-Conector-Key header;
 * a wrong key gets 401. The /version path answers the fingerprint as JSON. Any other path under
 * /conector/cert gets the store's bytes, with the password and expiry in headers.
 * /impresion/factura answers 401 for a blank token; otherwise it returns a one-page PDF built from
 * the numero, timbrado and documento query parameters.
 */
public class Backend {

    private static final Path P12 = Path.of("backend.p12");
    private static final String PASS = "backend";

    public static void main(String[] args) throws Exception {
        String apiKey = args[1];
        if (!Files.exists(P12)) {
            crearCertificado();
        }
        byte[] p12 = Files.readAllBytes(P12);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(p12), PASS.toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate("pos");
        String huella = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));

        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/conector/cert", x -> {
            if (!apiKey.equals(x.getRequestHeaders().getFirst("X-Conector-Key"))) {
                responder(x, 401, "text/plain", "Clave del conector invalida".getBytes(StandardCharsets.UTF_8));
            } else if (x.getRequestURI().getPath().endsWith("/version")) {
                responder(x, 200, "application/json",
                        ("{\"fingerprint\":\"" + huella + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                x.getResponseHeaders().set("X-Cert-Pass", PASS);
                x.getResponseHeaders().set("X-Cert-NotAfter", cert.getNotAfter().toInstant().toString());
                responder(x, 200, "application/x-pkcs12", p12);
            }
        });
        server.createContext("/impresion/factura", x -> {
            Map<String, String> q = parametros(x.getRequestURI().getRawQuery());
            if (q.getOrDefault("token", "").isBlank()) {
                responder(x, 401, "text/plain", "Token invalido".getBytes(StandardCharsets.UTF_8));
                return;
            }
            responder(x, 200, "application/pdf", pdf("FACTURA " + q.get("numero"), "Timbrado: " + q.get("timbrado"),
                    "Documento: " + q.get("documento")));
        });
        server.start();
        System.out.println("Backend de prueba escuchando en el puerto " + args[0] + " (certificado " + huella + ")");
    }

    /** Nuevo par de claves con keytool; el certificado también queda como entrada de confianza. */
    private static void crearCertificado() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "pos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=pos.conector.example", "-ext", "SAN=dns:pos.conector.example",
                "-storetype", "PKCS12", "-keystore", P12.toString(), "-storepass", PASS, "-keypass", PASS)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool fallo al crear " + P12);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(P12)) {
            ks.load(in, PASS.toCharArray());
        }
        ks.setCertificateEntry("pos-confianza", ks.getCertificate("pos"));
        try (OutputStream out = Files.newOutputStream(P12)) {
            ks.store(out, PASS.toCharArray());
        }
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> q = new HashMap<>();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** PDF de una página con una línea de texto por cada elemento. */
    private static byte[] pdf(String... lineas) {
        StringBuilder texto = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL");
        for (String l : lineas) {
            texto.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        texto.append(" ET");
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> posiciones = new ArrayList<>();
        for (int i = 0; i < objetos.length; i++) {
            posiciones.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int p : posiciones) {
            pdf.append(String.format("%010d 00000 n \n", p));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void responder(HttpExchange x, int estado, String tipo, byte[] cuerpo) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(estado, cuerpo.length);
        x.getResponseBody().write(cuerpo);
        x.close();
    }
}
