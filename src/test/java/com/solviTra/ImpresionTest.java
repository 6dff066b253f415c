/*
 * Starts Backend on port 9302 once for the class, so printfac can fetch invoices from it. A print
 * counts as done when the number of files in ~/PDF grows, since that is where the test expects the
 * default PDF printer to leave its output. Each print check therefore polls with esperar against a
 * count taken just before the request.
 */
package com.solviTra;

import static com.solviTra.ConectorTest.API;
import static com.solviTra.ConectorTest.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Impresión en la impresora predeterminada (CUPS con la impresora PDF) y el backend de stubs/. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ImpresionTest {

    static Process backend;

    final RestTemplate rest = new RestTemplate();
    final File pdfs = Path.of(System.getProperty("user.home"), "PDF").toFile();

    @BeforeAll
    static void iniciarBackend(@TempDir Path dir) throws Exception {
        backend = Stub.iniciar(dir, "Backend.java", 9302, "clave-prueba");
    }

    @AfterAll
    static void detenerBackend() throws Exception {
        backend.destroyForcibly().waitFor();
    }

    @Test
    void printfacImprimeElPdfDelBackend() throws Exception {
        int antes = impresos();
        // A non-blank token makes Backend return a PDF, the endpoint answers true, and a new file
        // must then appear.
        assertTrue(rest.getForObject(API + "printfac?token=t1&numero=001-001-0000123&timbrado=12345678"
                + "&documento=80012345-6", Boolean.class));
        esperar(() -> impresos() > antes);

        // An empty token gets 401 from Backend, and the endpoint answers false.
        assertFalse(rest.getForObject(API + "printfac?token=&numero=1&timbrado=1&documento=1", Boolean.class));
    }

    @Test
    void estadoDeLaImpresora() {
        Map<?, ?> r = rest.getForObject(API + "printer/status", Map.class);
        assertEquals(true, r.get("ok"));
        // The default printer must be the one named PDF, and it must also appear in the list of
        // printers.
        assertEquals("PDF", r.get("impresora"));
        assertTrue(((List<?>) r.get("impresoras")).contains("PDF"));
    }

    @Test
    void paginaDePruebaALaImpresoraPredeterminada() throws Exception {
        int antes = impresos();
        Map<?, ?> r = rest.postForObject(API + "printer/test", null, Map.class);
        assertEquals(true, r.get("ok"));
        assertEquals("Página de prueba enviada a PDF", r.get("mensaje"));
        esperar(() -> impresos() > antes);
    }

    private int impresos() {
        String[] archivos = pdfs.list();
        // list() gives null when the folder does not exist yet, which counts as zero files.
        return archivos == null ? 0 : archivos.length;
    }
}
