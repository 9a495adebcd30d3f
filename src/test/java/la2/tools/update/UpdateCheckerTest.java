/*
 * Serves a JSON update manifest from a local HTTP server and runs UpdateChecker.checkAsync against
 * it, collecting each report the callback makes. The manifest text is set before each check. The
 * test then joins the checker thread by its name before asserting.
 */
package la2.tools.update;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The start's update check (checkAsync) against a manifest served on this machine. */
class UpdateCheckerTest {
    private static HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private static volatile String manifest;
    /**
     * The callback runs on the checker's thread, so the list must be thread-safe. As an instance
     * field it starts empty for each test under JUnit's per-method instances.
     */
    private final List<String> found = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updates.json", ex -> {
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Read once when UpdateChecker is first loaded, which happens after this.
        System.setProperty("update.manifest.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/updates.json");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private void check(String latest, String key) throws InterruptedException {
        // One product under the given key; its type "free" appears in the report as false.
        manifest = "{\"products\": {\"" + key + "\": {\"latest\": \"" + latest
                + "\", \"type\": \"free\", \"url\": \"http://127.0.0.1/get\"}}}";
        UpdateChecker.checkAsync("l2tool", "L2Tool", "1.0.0",
                (name, current, newer, paid, url) -> found.add(name + " " + current + " " + newer + " " + paid + " " + url));
        // checkAsync has started its thread when it returns; wait for it to end.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("update-check-l2tool")) t.join(10000);
    }

    @Test
    void newerVersionIsReported() throws Exception {
        check("1.0.10", "l2tool");
        assertEquals(List.of("L2Tool 1.0.0 1.0.10 false http://127.0.0.1/get"), found);
    }

    @Test
    void equalVersionOrMissingProductReportsNothing() throws Exception {
        check("1.0.0", "l2tool");
        // With "other" as the only product key, nothing is listed under l2tool, so even 9.0.0 is
        // not reported.
        check("9.0.0", "other");
        assertEquals(List.of(), found);
    }
}
