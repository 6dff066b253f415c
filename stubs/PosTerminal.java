/*
 * Stand-in del terminal POS (un dispositivo de la red local) para probar el conector en esta PC.
 * No es el terminal real: atiende las rutas /pos/... que usa FacturaController y calcula cada
 * respuesta a partir del pedido. Solo usa el JDK.
 *
 * Uso: java stubs/PosTerminal.java PUERTO
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosTerminal {

    /** Tarjeta que "lee" este terminal y su saldo disponible. */
    private static final String BIN = "411111";
    private static final AtomicLong SALDO = new AtomicLong(10_000_000L);
    private static final AtomicLong ULTIMO_NSU = new AtomicLong(270613000L);
    /** Ventas con tarjeta pendientes de descuento: nsu -> monto. */
    private static final Map<String, Long> VENTAS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/pos/eco", x -> responder(x, 200, leer(x)));
        server.createContext("/pos/venta-ux", x -> {
            Long monto = montoValido(x);
            if (monto != null) {
                String nsu = String.format("%012d", ULTIMO_NSU.incrementAndGet());
                VENTAS.put(nsu, monto);
                responder(x, 200, "{\"bin\":\"" + BIN + "\",\"nsu\":\"" + nsu + "\"}");
            }
        });
        server.createContext("/pos/descuento", x -> {
            String body = leer(x);
            String nsu = campo(body, "nsu");
            Long monto = nsu == null ? null : VENTAS.get(nsu);
            if (monto == null || !String.valueOf(monto).equals(campo(body, "monto"))) {
                responder(x, 400, "{\"message\":\"Transaccion no encontrada (nsu " + nsu + ")\"}");
                return;
            }
            VENTAS.remove(nsu);
            responder(x, 200, "{\"codigoAutorizacion\":\"" + nsu.substring(6) + "\",\"nroBoleta\":\"" + nsu
                    + "\",\"codigoComercio\":\"5051107\",\"nombreTarjeta\":\"VISA - DEBITO\",\"pan\":\""
                    + BIN.substring(2) + "\",\"mensajeDisplay\":\"APROBADA\",\"saldo\":" + SALDO.addAndGet(-monto)
                    + ",\"nombreCliente\":\"CLIENTE/PRUEBA\",\"issuerId\":\"VS\",\"montoVuelto\":0}");
        });
        server.createContext("/pos/venta-qr", PosTerminal::aprobar);
        server.createContext("/pos/venta-billetera", PosTerminal::aprobar);
        server.start();
        System.out.println("Terminal POS de prueba escuchando en el puerto " + args[0]);
    }

    private static void aprobar(HttpExchange x) throws IOException {
        if (montoValido(x) != null) {
            responder(x, 200, "{\"mensajeDisplay\":\"APROBADA\"}");
        }
    }

    /** El monto del pedido, o null tras responder 400 cuando falta o no es mayor que cero. */
    private static Long montoValido(HttpExchange x) throws IOException {
        Long monto;
        try {
            monto = Long.valueOf(campo(leer(x), "monto"));
        } catch (NumberFormatException e) {
            monto = null;
        }
        if (monto == null || monto <= 0) {
            responder(x, 400, "{\"message\":\"Monto invalido\"}");
            return null;
        }
        return monto;
    }

    /** El conector manda el JSON como text/plain: se lee el valor del campo sea cual sea el tipo. */
    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"?(-?[\\w.]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String leer(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange x, int estado, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(estado, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
