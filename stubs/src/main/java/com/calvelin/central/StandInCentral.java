/*
 * Stand-in: a small HTTP server on 127.0.0.1 answering the Central API that the core plugin calls (the real
 * service cannot be had here). It answers the six POST paths with 204 for its configured API key and 401 for
 * another, and prints each request.
 */
package com.calvelin.central;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInCentral implements AutoCloseable {

    private static final List<String> PATHS = List.of("/api/server-data/connect", "/api/server-data/heartbeat",
            "/api/server-data/disconnect", "/api/server-data/wakeup", "/api/server-data/shutdown",
            "/api/v1/statistics/vanilla");

    private final HttpServer server;
    private final String apiKey;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile int failureStatus;

    /** One request as received. */
    public record Request(String path, String apiKey, String body) {
    }

    /**
     * @param port port on 127.0.0.1, 0 for any free one
     * @param apiKey the key this Central accepts
     */
    public StandInCentral(final int port, final String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (final String path : PATHS) {
            this.server.createContext(path, exchange -> {
                final Request request = new Request(path, exchange.getRequestHeaders().getFirst("X-API-Key"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                this.requests.add(request);
                System.out.println("[central] POST " + path + " " + request.body());
                final int status = !"POST".equals(exchange.getRequestMethod()) ? 405
                        : !this.apiKey.equals(request.apiKey()) ? 401
                        : this.failureStatus != 0 ? this.failureStatus : 204;
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
        }
        this.server.start();
    }

    /** Arguments: port and API key. */
    public static void main(final String[] args) throws IOException {
        new StandInCentral(Integer.parseInt(args[0]), args[1]);
        System.out.println("[central] listening on http://127.0.0.1:" + args[0]);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** Requests received, oldest first. */
    public List<Request> requests() {
        return this.requests;
    }

    /** Makes every accepted request fail with this status, as an unhealthy Central would; 0 heals it. */
    public void failWith(final int status) {
        this.failureStatus = status;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
