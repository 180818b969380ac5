/*
 * Serves byte arrays that tests register by path over HTTP on 127.0.0.1. An unknown path gets a
 * 404. A known one is sent in 4096-byte flushed chunks, with an optional pause after each to slow
 * a download. Handlers run on the HttpServer's threads, so the file map is concurrent and the
 * delay is volatile.
 */
package testhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The web server stand-in for the tests: serves the bytes a test gives it on 127.0.0.1. */
public final class FileServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, including those answered 404.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /** Pause after each 4 KiB written, to make a download slow. */
    public volatile int chunkDelayMs = 0;

    public FileServer() throws IOException {
        // Port 0 lets the system choose a free port, which put reads back when building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Lookup uses the path alone, so any query string is ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is sent up front as the Content-Length, so the client can compute
            // progress.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, 40000 bytes go out as nine 4096-byte chunks and a final 3136-byte
                // chunk.
                for (int i = 0; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                }
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    public String put(String path, byte[] body) {
        files.put(path, body);
        // Returns the URL for the path on the server's actual port. Registering the same path
        // again replaces the bytes.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
