/*
 * Starts a small HTTP server on the loopback address, so the update and version tests can download
 * content over real HTTP without any outside network.
 */
package com.mivetix.core.update;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Serves the given files by path over HTTP on 127.0.0.1, answering 404 for any other path.
 */
public final class FileServer implements AutoCloseable {
    private final HttpServer server;

    public FileServer(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body, and for a 200 the length is the exact
            // byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, and the client waits for that.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        // The chosen port is read back from the bound address, so URLs are valid only after the
        // constructor has started the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
