/*
 * Runs the PosTerminal process on port 9301 for the whole class and sends each connector route
 * either to it or to port 9309, where nothing listens. Sale results come back as SuccessResponse
 * or SuccessResponseQr, and errors show up in their mensajeDisplay. The Conectar button is driven
 * through the Swing window and its modal dialog.
 */
package com.solviTra;

import static com.solviTra.ConectorTest.API;
import static com.solviTra.ConectorTest.boton;
import static com.solviTra.ConectorTest.componentes;
import static com.solviTra.ConectorTest.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solviTra.model.SuccessResponse;
import com.solviTra.model.SuccessResponseQr;

import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Ventas y Conectar contra el terminal POS de stubs/. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class PosTest {

    static final String POS = "?ippos=127.0.0.1&portpos=9301";
    /**
     * No process is started on 9309, so calls here exercise the connection-failure path.
     */
    static final String SIN_POS = "?ippos=127.0.0.1&portpos=9309";
    static Process terminal;

    @Autowired
    SolviTraApplication ventana;

    final RestTemplate rest = new RestTemplate();

    @BeforeAll
    static void iniciarTerminal() throws Exception {
        // The working directory hardly matters here, since PosTerminal keeps its state in memory.
        terminal = Stub.iniciar(Path.of("."), "PosTerminal.java", 9301);
    }

    @AfterAll
    static void detenerTerminal() {
        terminal.destroy();
    }

    @Test
    void conectarEnLaVentana() throws Exception {
        assertEquals("Conexion Exitosa!", conectar("127.0.0.1", "9301"));
        // Empty IP and port fields give the not-connected message.
        assertEquals("Atencion! No ha Conectado", conectar("", ""));
    }

    @Test
    void conectaPosDevuelveElEcoDelTerminal() {
        // The body comes back unchanged, as the exact JSON text.
        assertEquals("{\"eco\":\"99\"}", rest.postForObject(API + "conectaPos" + POS, Map.of("eco", "99"), String.class));
    }

    @Test
    void ventaConTarjetaDescuentaTrasDosSegundos() {
        long inicio = System.currentTimeMillis();
        SuccessResponse r = rest.postForObject(API + "ventaux" + POS, Map.of("monto", 150000), SuccessResponse.class);
        // The test requires the card sale to take at least 2000 ms end to end.
        assertTrue(System.currentTimeMillis() - inicio >= 2000);
        assertEquals("APROBADA", r.getMensajeDisplay());
        // The terminal's nsu is a 12-digit string, and the authorization code is everything after
        // the sixth digit. For example, "000270613001" gives "613001".
        assertEquals(r.getNroBoleta().substring(6), r.getCodigoAutorizacion());
        assertEquals(0L, r.getMontoVuelto());

        // Amount 0 gets 400 "Monto invalido" from the terminal, and the text arrives in
        // mensajeDisplay.
        assertEquals("Monto invalido", rest.postForObject(API + "ventaux" + POS, Map.of("monto", 0),
                SuccessResponse.class).getMensajeDisplay());
        assertEquals("No se pudo establecer conexión con el POS", rest.postForObject(API + "ventaux" + SIN_POS,
                Map.of("monto", 10), SuccessResponse.class).getMensajeDisplay());
    }

    @Test
    void ventasConQrYBilletera() {
        // Both routes must behave alike for a valid amount, a negative amount and a missing
        // terminal.
        for (String venta : List.of("ventaqr", "ventabilletera")) {
            assertEquals("APROBADA", qr(venta + POS, 5000));
            assertEquals("Monto invalido", qr(venta + POS, -1));
            assertEquals("No se pudo establecer conexión con el POS", qr(venta + SIN_POS, 5000));
        }
    }

    private String qr(String ruta, long monto) {
        return rest.postForObject(API + ruta, Map.of("monto", monto), SuccessResponseQr.class).getMensajeDisplay();
    }

    /** Pulsa Conectar y devuelve el mensaje del diálogo modal, que luego se cierra. */
    private String conectar(String ip, String puerto) throws Exception {
        // Index 0 is the IP field and index 1 the port field, following componentes' order.
        List<JTextField> campos = componentes(ventana, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            campos.get(0).setText(ip);
            campos.get(1).setText(puerto);
        });
        // invokeLater, not invokeAndWait: the modal dialog blocks doClick until the dialog closes,
        // so waiting on it would never return.
        SwingUtilities.invokeLater(() -> boton(ventana, "Conectar").doClick());
        AtomicReference<JDialog> dialogo = new AtomicReference<>();
        // Polls every window until a showing JDialog appears. That dialog is the one Conectar
        // opened.
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialogo.set((JDialog) w);
                }
            }
            return dialogo.get() != null;
        });
        String mensaje = (String) componentes(dialogo.get(), JOptionPane.class).get(0).getMessage();
        // Disposing the dialog on the event thread also releases the blocked doClick.
        SwingUtilities.invokeAndWait(dialogo.get()::dispose);
        return mensaje;
    }
}
