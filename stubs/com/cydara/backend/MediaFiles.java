package com.cydara.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the video CDN's file host: GET /media/PATH answers the file stubs/media/PATH (the
 * subtitle files of the data's videos); other requests under /media/ (the API's, such as the
 * heartbeat) go on to the backend's own handler. The backend stand-in mounts it under /media/;
 * video streams themselves are not served (the player's MediaPlayer is the host's).
 */
public class MediaFiles implements HttpHandler {

    private final Path root = Paths.get("stubs/media").toAbsolutePath().normalize();
    private final HttpHandler api;

    public MediaFiles(HttpHandler api) {
        this.api = api;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring("/media/".length())).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
            api.handle(exchange);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".vtt") ? "text/vtt; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
