/*
 * Launches a single-file Java program from stubs/ with the port and any extra arguments, in the
 * given working directory. It returns once a TCP connection to that port succeeds. If the process
 * dies first, or about 30 s pass (300 tries, 100 ms apart), it kills the process and throws.
 */
package com.solviTra;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Arranca un stand-in de stubs/ como proceso aparte y espera a que atienda en su puerto. */
final class Stub {

    private Stub() {}

    static Process iniciar(Path dir, String archivo, int puerto, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", archivo).toAbsolutePath().toString(), String.valueOf(puerto)));
        cmd.addAll(List.of(args));
        // inheritIO sends the process output into the test log.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        // The loop stops early if the process exits, so a crash is reported without waiting the
        // full 30 s.
        for (int i = 0; i < 300 && p.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", puerto)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException("El stand-in " + archivo + " no atiende en el puerto " + puerto);
    }
}
