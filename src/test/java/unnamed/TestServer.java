package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the servlet stand-in (stubs/servlet/MpvServlet.java) once for the test run, on a free loopback port with
 * a fresh store folder, and points the app at it through the mpv.server property.
 */
public final class TestServer {

    private static File store;

    private TestServer() {
    }

    /** Starts the server if needed; returns its store folder (inscriptions/, projets/). */
    public static synchronized File start() throws IOException {
        if (store == null) {
            File folder = Files.createTempDirectory("mpv-servlet").toFile();
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/servlet/MpvServlet.java", "0", "stubs/servlet/data", folder.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = output.readLine();
            if (line == null || !line.startsWith("MpvServlet listening on ")) {
                throw new IOException("servlet stand-in did not start: " + line);
            }
            // The rest of its output is read and dropped, so that a full pipe never stops the server.
            Thread drain = new Thread(() -> output.lines().forEach(rest -> { }));
            drain.setDaemon(true);
            drain.start();
            System.setProperty("mpv.server", line.substring("MpvServlet listening on ".length()).split(" ")[0]);
            store = folder;
        }
        return store;
    }
}
