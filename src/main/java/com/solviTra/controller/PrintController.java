/*
 * Exposes three local HTTP endpoints for this machine's default printer. One fetches an invoice
 * PDF from a configured backend and submits its bytes as a print job. One reports the default and
 * installed printers. One draws a single test page with Java2D and makes no network call. Each
 * handler looks up the default print service itself, so a change of default printer applies from
 * the next request on. Failures are logged and returned as false or as an ok=false map, not as
 * HTTP errors.
 */
package com.solviTra.controller;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class PrintController {

    private static final Logger LOG = Logger.getLogger(PrintController.class.getName());

    /**
     * The base URL is injected from the CONNECTOR_BACKEND_URL property, with a built-in fallback.
     * It must end in a slash, because the invoice path is appended to it directly.
     */
    @Value("${CONNECTOR_BACKEND_URL:https://backend.example/api/}")
    private String backendUrl;

    /**
     * Descarga el PDF de la factura desde el backend y lo manda a imprimir a la
     * impresora predeterminada configurada en esta PC.
     *
     * @param token  token de autenticación contra el backend
     * @param numero número del comprobante
     * @param timbrado timbrado fiscal
     */
    @GetMapping("/printfac")
    public boolean printFactura(@RequestParam("token") String token,
                                @RequestParam("numero") String numero,
                                @RequestParam("timbrado") long timbrado,
                                @RequestParam("documento") String documento,
                                @RequestParam(value = "csc", required = false, defaultValue = "")   String csc,
                                @RequestParam(value = "idCsc", required = false, defaultValue = "") String idCsc,
                                @RequestParam(value = "server", required = false, defaultValue = "") String server) {
        try {
            // enc form-encodes every string parameter, so a space becomes + and & becomes %26,
            // while timbrado is a long and goes in as digits. Optional parameters that are left
            // out still appear as empty values, such as csc=.
            String url = backendUrl + "impresion/factura?token=" + enc(token)
                    + "&numero=" + enc(numero) + "&timbrado=" + timbrado + "&documento=" + enc(documento)
                    + "&csc=" + enc(csc) + "&idCsc=" + enc(idCsc) + "&server=" + enc(server);
            // Wrapping the string in a URI stops RestTemplate from treating it as a template and
            // encoding the already encoded query again. The whole reply body is read into memory
            // as bytes, with a 60 s read limit.
            byte[] pdf = buildRest().getForObject(URI.create(url), byte[].class);
            // A null or zero-length body counts as no document and returns false before any
            // printer is touched.
            if (pdf == null || pdf.length == 0) {
                LOG.log(Level.SEVERE, "El backend no devolvió PDF para imprimir (numero={0})", numero);
                return false;
            }

            // With no default printer configured, the method returns false.
            PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
            if (printService == null) {
                LOG.log(Level.SEVERE, "No hay impresora predeterminada configurada en esta PC");
                return false;
            }

            // AUTOSENSE leaves it to the print service to recognise the format of the bytes. No
            // attributes are passed, so the printer's defaults apply. A true result means the job
            // was submitted, not that paper came out.
            DocFlavor docFlavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
            DocPrintJob printJob = printService.createPrintJob();
            Doc docToPrint = new SimpleDoc(pdf, docFlavor, null);
            printJob.print(docToPrint, null);
            return true;
        } catch (Exception ex) {
            // Any exception, whether from building the URL, the download or the print submission,
            // is logged and reported as false.
            LOG.log(Level.SEVERE, "Error imprimiendo la factura", ex);
            return false;
        }
    }

    /**
     * Diagnóstico de impresoras de la PC: qué impresora (si hay alguna) está configurada como
     * predeterminada y cuáles están instaladas.
     */
    @GetMapping("/printer/status")
    public Map<String, Object> printerStatus() {
        // LinkedHashMap keeps the keys in insertion order in the JSON reply.
        Map<String, Object> res = new LinkedHashMap<>();
        PrintService def = PrintServiceLookup.lookupDefaultPrintService();
        List<String> todas = new ArrayList<>();
        // A lookup with no flavor and no attributes lists every installed print service.
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            todas.add(ps.getName());
        }
        res.put("ok", def != null);
        res.put("impresora", def == null ? null : def.getName());
        res.put("impresoras", todas);
        res.put("sistema", System.getProperty("os.name"));
        // Three cases: a default exists; no printers are installed; printers are installed but
        // none is the default. For example, two printers and no default give ok false and the
        // third text.
        res.put("mensaje", def != null
                ? "Impresora predeterminada: " + def.getName()
                : (todas.isEmpty()
                        ? "No hay impresoras instaladas en esta PC"
                        : "Hay impresoras instaladas pero ninguna está como predeterminada"));
        return res;
    }

    /**
     * Imprime una página de prueba directo a la impresora predeterminada, sin pasar por el
     * backend remoto.
     */
    @PostMapping("/printer/test")
    public Map<String, Object> printerTest() {
        Map<String, Object> res = new LinkedHashMap<>();
        PrintService def = PrintServiceLookup.lookupDefaultPrintService();
        // Without a default printer the reply holds only ok and mensaje, with no impresora key.
        if (def == null) {
            res.put("ok", false);
            res.put("mensaje", "No hay impresora predeterminada configurada en esta PC");
            return res;
        }
        try {
            // The timestamp is taken once before the job, so every render of the page prints the
            // same value.
            final String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(def);
            job.setJobName("Comprobix - prueba de impresión");
            // The Printable may be called more than once for the same page index. Returning
            // NO_SUCH_PAGE for any index above 0 limits the job to one page.
            job.setPrintable((g, pf, page) -> {
                if (page > 0) return Printable.NO_SUCH_PAGE;
                Graphics2D g2 = (Graphics2D) g;
                // Moving the origin to the imageable area makes the coordinates below relative to
                // the printable margins. They are in the default printing unit of 1/72 inch, so
                // the first baseline sits 30 units down.
                g2.translate(pf.getImageableX(), pf.getImageableY());
                g2.setFont(new Font("SansSerif", Font.BOLD, 14));
                g2.drawString("Comprobix - Conector POS", 10, 30);
                g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
                g2.drawString("Página de prueba de impresión directa", 10, 50);
                g2.drawString("Impresora: " + def.getName(), 10, 70);
                g2.drawString("Fecha: " + fecha, 10, 85);
                g2.drawString("Si lees esto, la impresión directa funciona.", 10, 105);
                return Printable.PAGE_EXISTS;
            });
            // A failure here comes as PrinterException, which the catch block turns into ok false
            // plus the exception message.
            job.print();
            res.put("ok", true);
            res.put("impresora", def.getName());
            res.put("mensaje", "Página de prueba enviada a " + def.getName());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error imprimiendo la página de prueba", ex);
            res.put("ok", false);
            res.put("impresora", def.getName());
            res.put("mensaje", "No se pudo imprimir en " + def.getName() + ": " + ex.getMessage());
        }
        return res;
    }

    /**
     * Built the same way as FacturaController's helper but with a 60 000 ms read limit; each call
     * makes a new instance.
     */
    private RestTemplate buildRest() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5_000);
        factory.setReadTimeout(60_000);
        return new RestTemplate(factory);
    }

    private static String enc(String valor) {
        // Form-encodes a query value as UTF-8, so ñ becomes %C3%B1 and a space becomes +.
        return URLEncoder.encode(valor, StandardCharsets.UTF_8);
    }
}
