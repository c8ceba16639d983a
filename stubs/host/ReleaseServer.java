/*
 * Stands in for the release server at https://eduportal.example: serves /downloads/release.json,
 * read from a file at each request, over plain HTTP on the loopback address. ReleaseRouting sends
 * the app's request here.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ReleaseServer implements AutoCloseable {
    final HttpServer server;

    public ReleaseServer(Path releaseFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/downloads/release.json", exchange -> {
            byte[] body = Files.readAllBytes(releaseFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** host:port of the server, the value that ReleaseRouting reads from release.server. */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
