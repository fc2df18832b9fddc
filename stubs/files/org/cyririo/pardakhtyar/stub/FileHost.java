/*
 * Stand-in for the file host at Master.FILES_URL, which is also the licence server: it refuses
 * every licence (no setting.ini is ever served) and serves the update version files and the
 * placeholder pictures in stubs/files/www by their file name. Point Master.FILES_URL at url().
 */
package org.cyririo.pardakhtyar.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileHost {
    private final HttpServer server;

    public FileHost(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = Paths.get("stubs/files/www", path.substring(path.lastIndexOf('/') + 1));
            if (path.endsWith("/setting.ini") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
