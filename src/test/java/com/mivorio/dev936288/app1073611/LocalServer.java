package com.mivorio.dev936288.app1073611;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on this machine's loopback for the tests: /slow/ paths trickle their bytes. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer(final String type, final int status, final byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow/");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The step is 1 when slow and the whole length otherwise, so a 4-byte body goes
                // out as one write or as four paced writes; an empty body writes nothing.
                for (int i = 0; i < body.length; i += slow ? 1 : body.length) {
                    out.write(body, i, slow ? 1 : body.length);
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
