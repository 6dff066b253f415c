/*
 * Starts the whole Spring context on the fixed port and checks three things: the
 * SolviTraApplication window, the HTTPS API and the tray behaviour. It also tests MyHandler on its
 * own, on a throwaway HttpsServer. The static helpers componentes, boton and esperar are shared
 * with PosTest and ImpresionTest, and their search order and timing matter there too.
 */
package com.solviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solviTra.model.SuccessResponse;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Arranque del conector tal como lo une Spring: la API HTTPS en el puerto 9199 y la ventana. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ConectorTest {

    /**
     * Base URL reused by PosTest and ImpresionTest.
     */
    static final String API = "https://pos.conector.example:9199/app/";

    @Autowired
    SolviTraApplication ventana;

    @Test
    void arrancaConLaVentanaYLaApi() {
        assertTrue(ventana.isShowing());
        Rectangle pantalla = ventana.getGraphicsConfiguration().getBounds();
        // A tolerance of 20 pixels for the window's centre against the screen's centre.
        assertEquals(pantalla.getCenterX(), ventana.getBounds().getCenterX(), 20);
        assertEquals(pantalla.getCenterY(), ventana.getBounds().getCenterY(), 20);
        assertEquals(2, componentes(ventana, JTextField.class).size());
        boton(ventana, "Conectar");
        boton(ventana, "Minimizar");

        // testPos answers fixed values. Only these three fields are checked.
        SuccessResponse r = new RestTemplate().getForObject(API + "testPos", SuccessResponse.class);
        assertEquals("575849", r.getCodigoAutorizacion());
        assertEquals("APROBADA", r.getMensajeDisplay());
        assertEquals(367900L, r.getSaldo());
    }

    @Test
    void minimizarVaALaBandejaYMostrarLaDevuelve() throws Exception {
        // Fails with a message, rather than being skipped, when the desktop has no system tray.
        assertTrue(SystemTray.isSupported(), "el gestor de ventanas no tiene bandeja del sistema");
        SystemTray tray = SystemTray.getSystemTray();
        SwingUtilities.invokeAndWait(() -> boton(ventana, "Minimizar").doClick());
        // Minimizing must leave exactly one tray icon and a hidden window. The changes can arrive
        // later, so esperar polls for them.
        esperar(() -> tray.getTrayIcons().length == 1 && !ventana.isVisible());

        // The menu entry at index 1 is the one tested. Its label is asserted so that a reordered
        // menu fails here instead of firing another action.
        MenuItem mostrar = tray.getTrayIcons()[0].getPopupMenu().getItem(1);
        assertEquals("Mostrar", mostrar.getLabel());
        // A MenuItem has no doClick, so the first listener is called directly on the event thread.
        SwingUtilities.invokeAndWait(() -> mostrar.getActionListeners()[0]
                .actionPerformed(new ActionEvent(mostrar, ActionEvent.ACTION_PERFORMED, "Mostrar")));
        // Showing the window again must remove the icon as well.
        esperar(() -> tray.getTrayIcons().length == 0 && ventana.isShowing());
    }

    @Test
    void myHandlerRespondeSobreHttps() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/conector.p12")) {
            ks.load(in, "conector".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "conector".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set (null trust managers), since this context acts purely as a
        // server.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new SolviTraApplication.MyHandler());
        server.start();
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://pos.conector.example:"
                    + server.getAddress().getPort() + "/").openConnection();
            assertEquals("Esta es la respuesta de stack", new String(c.getInputStream().readAllBytes()));
            // MyHandler must add the permissive CORS header as well as the fixed body.
            assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Depth-first search where a component is listed before its children. PosTest depends on this
     * order for get(0) being the IP field and get(1) the port field.
     */
    static <T extends Component> List<T> componentes(Container raiz, Class<T> tipo) {
        List<T> encontrados = new ArrayList<>();
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c)) {
                encontrados.add(tipo.cast(c));
            }
            if (c instanceof Container) {
                encontrados.addAll(componentes((Container) c, tipo));
            }
        }
        return encontrados;
    }

    /**
     * orElseThrow throws when no button has exactly this text, so a bare call works as an
     * assertion that the button exists.
     */
    static JButton boton(Container raiz, String texto) {
        return componentes(raiz, JButton.class).stream()
                .filter(b -> texto.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 s. The final check makes a timeout
     * fail with a message.
     */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicion.getAsBoolean(), "la condición no se cumplió en 10 s");
    }
}
