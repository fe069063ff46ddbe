/*
 * Serves files under web/ over HTTP on a fixed local port until closed, mapping each request path
 * onto that folder.
 */
package com.ixteno;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the web/ folder at localhost:18765, where the audio screens' web tracks point, as a run
 * of the app does (README.md).
 */
final class WebServer implements AutoCloseable {
    private final HttpServer server;

    WebServer() throws IOException {
        // A fixed port, so creation throws BindException when something already listens there.
        server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get("web", exchange.getRequestURI().getPath());

            if (!Files.isRegularFile(file)) {
                // Missing files and folders get 404; -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] body = Files.readAllBytes(file);
            // Only .xml files get text/xml; every other file is sent as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".xml") ? "text/xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
