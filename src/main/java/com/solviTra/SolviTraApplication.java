/*
 * Builds a desktop window that sits in the system tray and sends a connection check to a fixed
 * HTTPS endpoint, using an IP and port the user types in. main runs CertBootstrap first, which may
 * set server.ssl.* system properties, and then starts Spring. The window is built by the
 * constructor whenever an instance is created, not by main itself. Minimizing hides the window
 * into the tray icon and restoring removes the icon again, so the icon shows only while the window
 * is hidden. MyHandler is a separate HttpServer handler that returns a fixed text body.
 */
package com.solviTra;

import com.solviTra.cert.CertBootstrap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@SuppressWarnings("Convert2Lambda")
public class SolviTraApplication extends JFrame {

    /**
     * Both stay null when the system tray is unsupported, so every use below checks
     * SystemTray.isSupported() again before touching them.
     */
    TrayIcon trayIcon;
    SystemTray tray;

    /**
     * The raw field text is read only when Conectar is clicked and goes to conectar without any
     * validation or trimming.
     */
    private JTextField textFieldIp;
    private JTextField textFieldPuerto;

    private JLabel labelIp;
    private JLabel labelPuerto;

    /**
     * The look and feel is set before any component is created so that the components pick it up.
     * Tray setup comes next, then layout, and pack/center/show come last so sizing sees every
     * component.
     */
    SolviTraApplication() throws IOException {
        super("Factura Facil");

            // Any failure is ignored and the default look and feel stays in place.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
            }

            if (SystemTray.isSupported()) {
                tray = SystemTray.getSystemTray();
                ActionListener exitListener;
                // Ends the JVM with status 0, which also stops the Spring context started in main.
                exitListener = new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        System.out.println("Cerrando Conector....");
                        System.exit(0);
                    }
                };

                PopupMenu popup = new PopupMenu();
                MenuItem defaultItem = new MenuItem("Cerrar");
                defaultItem.addActionListener(exitListener);
                popup.add(defaultItem);

                defaultItem = new MenuItem("Mostrar");
                // The window is made visible before the state is set to NORMAL. That
                // ICONIFIED-to-NORMAL transition makes the state listener remove the tray icon.
                defaultItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SolviTraApplication.this.setVisible(true);
                        SolviTraApplication.this.setExtendedState(JFrame.NORMAL);
                    }
                });

                popup.add(defaultItem);
                // An IOException from createImage propagates out of the constructor, unlike the
                // app-icon load further down, which is caught and only logged.
                trayIcon = new TrayIcon(createImage("images/img.png", "Conector_Factura_Facil"), "Conector_Factura_Facil", popup);
                trayIcon.setImageAutoSize(true);
            } else {
                System.out.println("Bandeja de Sistema No Soportada");
            }
            // Only exact NORMAL-to-ICONIFIED and ICONIFIED-to-NORMAL transitions are handled. A
            // maximized window that is minimized has an old state other than NORMAL, so it is not
            // moved to the tray.
            addWindowStateListener(new WindowStateListener() {

                @Override
                public void windowStateChanged(WindowEvent e) {
                    if (e.getOldState() == JFrame.NORMAL && e.getNewState() == JFrame.ICONIFIED) {
                        try {
                            if (SystemTray.isSupported()) {
                                // The window is hidden only after tray.add succeeds; if add
                                // throws, the window stays iconified in the taskbar and a dialog
                                // is shown.
                                tray.add(trayIcon);
                                setVisible(false);
                            }
                        } catch (AWTException ex) {
                            JOptionPane.showMessageDialog(null, "No se puede agregar a la bandeja del sistema");
                            ex.printStackTrace();
                        }
                    }
                    if (e.getOldState() == JFrame.ICONIFIED && e.getNewState() == JFrame.NORMAL) {
                        if (SystemTray.isSupported()) {
                            tray.remove(trayIcon);
                        }
                    }
                }
            });

            // With a vertical BoxLayout, each panel's CENTER_ALIGNMENT keeps it centered
            // horizontally within the column.
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

            JLabel lblText = new JLabel("Conectando dispositivos!", SwingConstants.CENTER);
            lblText.setFont(new Font("Verdana", Font.PLAIN, 20));
            lblText.setAlignmentX(Component.CENTER_ALIGNMENT);
            labelIp = new JLabel("IP: ");
            textFieldIp = new JTextField(20);
            JPanel panelIp = new JPanel();
            panelIp.add(labelIp);
            panelIp.add(textFieldIp);
            panelIp.setAlignmentX(Component.CENTER_ALIGNMENT);
            labelPuerto = new JLabel("Puerto: ");
            textFieldPuerto = new JTextField(20);
            JPanel panelPuerto = new JPanel();
            panelPuerto.add(labelPuerto);
            panelPuerto.add(textFieldPuerto);
            panelPuerto.setAlignmentX(Component.CENTER_ALIGNMENT);

// Crear botones
            JButton buttonConectar = new JButton("Conectar");
            // The listener calls conectar on the event dispatch thread, so the window does not
            // respond until the HTTP call returns or fails.
            buttonConectar.addActionListener(new buttonListener());

            JButton buttonMinimizar = new JButton("Minimizar");
            buttonMinimizar.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Setting ICONIFIED fires the same window-state listener, so this button
                        // also hides the window into the tray when a tray is available.
                        SolviTraApplication.this.setState(SolviTraApplication.ICONIFIED);
                    } catch (Exception ex) {
                        throw new RuntimeException("Error minimizing window", ex);
                    }
                }
            });

// Panel para los botones
            JPanel panelBotones = new JPanel();
            panelBotones.add(buttonConectar);
            panelBotones.add(buttonMinimizar);
// Añadir paneles al contenedor principal
            panelBotones.setAlignmentX(Component.CENTER_ALIGNMENT);
            getContentPane().add(Box.createVerticalStrut(10));
            getContentPane().add(lblText);
            getContentPane().add(Box.createVerticalStrut(10));
            getContentPane().add(panelIp);
            getContentPane().add(Box.createVerticalStrut(5));
            getContentPane().add(panelPuerto);
            getContentPane().add(Box.createVerticalStrut(15));
            getContentPane().add(panelBotones);
            // The glue takes up any extra height, so the components stay packed at the top when
            // the frame is enlarged.
            getContentPane().add(Box.createVerticalGlue());

            try {
                Image appIcon = createImage("images/img.png", "App Icon");
                setIconImage(appIcon);
            } catch (IOException ex) {
                System.err.println("Error loading application icon: " + ex.getMessage());
            }

            // pack sizes the frame from the preferred sizes first; setLocationRelativeTo(null)
            // then centers that size on the screen.
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            // Closing the frame ends the JVM instead of leaving the process running in the tray.
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


    }

    /**
     * CertBootstrap.run logs and swallows every exception, so main always goes on to start Spring,
     * either with the cached keystore properties or without them.
     */
    public static void main(String[] args) {
        // 1) Descarga /actualiza el certificado del conector (refresco bajo demanda comparando
        //    fingerprints) y apunta server.ssl.* a ese keystore cacheado en disco. Debe correr
        //    ANTES de arrancar Spring.
        //    Lee CONNECTOR_API_KEY / CONNECTOR_BACKEND_URL del entorno; si no están o falla,
        //    el conector arranca igual con el keystore por defecto.
        CertBootstrap.run();
        SpringApplication.run(SolviTraApplication.class, args);
    }
    /**
     * When conectar fails with an exception, it shows its own error dialog and returns false, so
     * the user then sees a second "not connected" dialog.
     */
    private class buttonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String ip = textFieldIp.getText();
            String puerto = textFieldPuerto.getText();

            if (conectar(ip, puerto)) {
                JOptionPane.showMessageDialog(null, "Conexion Exitosa!");
            } else {
                JOptionPane.showMessageDialog(null, "Atencion! No ha Conectado");
            }
        }
    }

    /**
     * The image comes from the classpath. ImageIcon loads it fully before getImage returns, and
     * the null-URL branch returns null instead of an image.
     */
    protected static Image createImage(String path, String description) throws IOException {
        Resource resource = new ClassPathResource(path);

        URL imageURL = resource.getURL();

        if (imageURL == null) {
            System.err.println("Recurso no encontrado: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

    /**
     * The typed IP and port are concatenated unencoded into the query string, and a one-entry map
     * is posted as the body. Success means any non-blank response string: a 200 with an empty body
     * gives false. Error status codes and connection failures throw from RestTemplate and also
     * give false.
     */
    private boolean conectar(String ippos, String portpos) {
        boolean response = false;
        String apiResponse = null;
        try {
            RestTemplate rest = new RestTemplate();
            String urlToController = "https://pos.conector.example:9199/app/conectaPos?ippos="
                    + ippos + "&portpos=" + portpos;
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("eco", "99"); //solo es eco para verificar
            System.out.println("ruta = " + urlToController);
            apiResponse = rest.postForObject(urlToController, requestBody, String.class);
            System.out.println("API Response from Controller: " + apiResponse);
            response = (apiResponse != null && !apiResponse.isBlank());
        } catch (Exception ex) {
            Logger.getLogger(SolviTraApplication.class.getName()).log(Level.SEVERE, "Error calling controller endpoint", ex);
            JOptionPane.showMessageDialog(null, "Error al llamar al controller: " + ex.getMessage());
            response = false;
        }
        return response;
    }

    /**
     * Answers every request with status 200, a fixed text body and a wildcard CORS origin header.
     */
    public static class MyHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange x) throws IOException {
            String response = "Esta es la respuesta de stack";

            HttpsExchange httpsExchange = (HttpsExchange) x;
            x.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            // The declared length and the bytes written both come from getBytes() with the
            // platform charset, so they always match.
            x.sendResponseHeaders(200, response.getBytes().length);

            OutputStream outputStream = x.getResponseBody();
            outputStream.write(response.getBytes());
            // Closing the response body stream completes the exchange.
            outputStream.close();

        }
    }

}
