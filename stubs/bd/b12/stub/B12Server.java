/*
 * Stand-in for the b12.bd web server, which can't be had here: an HTTPS server on this machine's
 * port 443 that serves the files of one folder as they are (200 with Content-Length, 404 for a
 * missing file). Its key is the build's self-signed b12.bd certificate (javax.net.ssl.keyStore);
 * the JVM reaches it through the build's hosts file and trust store (see README).
 */
package bd.b12.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLContext;

public final class B12Server {
    private static HttpsServer server;

    /** Starts serving root once; later calls leave the running server as it is. */
    public static synchronized void serve(Path root) throws Exception {
        if (server != null) return;
        Path top = root.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = top.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(top) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
