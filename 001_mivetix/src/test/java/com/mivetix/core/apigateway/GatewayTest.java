/*
 * Checks the API gateway's request path: authentication, routing to a discovered service,
 * forwarding with a trace header, caching of reads, request logging and metrics. It uses a
 * loopback HTTP server that counts hits and echoes the trace id it received. The second test uses
 * a port with nothing listening to trip the circuit breaker, then sends enough requests to reach
 * the rate limit.
 */
package com.mivetix.core.apigateway;

import com.mivetix.bootstrap.MiveTix;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class GatewayTest {

    @TempDir
    Path dir;

    /**
     * Counts each forwarded request and echoes the received trace header in the body, so the test
     * can match it against the recorded span.
     */
    private static HttpServer usersServer(AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/users", exchange -> {
            hits.incrementAndGet();
            byte[] body = ("{\"users\":[\"alex\"],\"trace\":\""
                    + exchange.getRequestHeaders().getFirst(DistributedTracer.TRACE_HEADER) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void anAuthenticatedRequestIsRoutedTracedCachedAndLogged() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = usersServer(hits);
        MiveTix core = MiveTix.bootstrap();
        try {
            GatewayManager gateway = core.services().require(GatewayManager.class);
            // The default user-service entry is replaced by one pointing at the local server.
            gateway.serviceDiscovery().unregisterService("user-service");
            gateway.serviceDiscovery().registerService("user-service",
                    "http://127.0.0.1:" + server.getAddress().getPort(), "2.1.0");
            // The header value is a token issued by the gateway's own authenticator, so it passes
            // authentication where the forged one below gets 401.
            Map<String, String> auth = Map.of("Authorization", gateway.authenticator().createToken("alex"));

            GatewayResponse response = gateway.handleRequest("GET", "/api/v1/users", auth, null);
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().get("Content-Type"));
            DistributedTracer.Span span = gateway.distributedTracer().getTraces().get(0);
            assertEquals("user-service", span.serviceName());
            assertEquals(200, span.statusCode());
            assertTrue(response.body().contains("\"trace\":\"" + span.traceId() + "\""));

            // The second identical GET is served from the cache: the body is the same and the
            // server hit count stays at 1.
            assertEquals(response.body(), gateway.handleRequest("GET", "/api/v1/users", auth, null).body());
            assertEquals(1, hits.get());

            assertEquals(401, gateway.handleRequest("GET", "/api/v1/users",
                    Map.of("Authorization", "tok_forged"), null).statusCode());
            assertEquals(404, gateway.handleRequest("GET", "/api/v1/nothing", auth, null).statusCode());
            // The log holds all four statuses, yet the metrics total is 2 with a 50 percent hit
            // rate, one cache hit out of two.
            assertEquals(List.of(200, 200, 401, 404), gateway.requestLogger().getEntries().stream()
                    .map(RequestLogger.LogEntry::statusCode).toList());
            assertEquals(2, gateway.getMetrics().totalRequests());
            assertEquals(50, gateway.getMetrics().cacheHitRatePercent());

            // After a POST route is added, both POSTs reach the server, taking the hit count from
            // 1 to 3.
            gateway.router().registerRoute("POST", "/api/v1/users", "user-service");
            gateway.handleRequest("POST", "/api/v1/users", auth, "{\"name\":\"sam\"}");
            gateway.handleRequest("POST", "/api/v1/users", auth, "{\"name\":\"kim\"}");
            assertEquals(3, hits.get(), "every write is forwarded");
        } finally {
            core.shutdown();
            server.stop(0);
        }
    }

    @Test
    void aFailingServiceBreaksTheCircuitAndTooManyRequestsAreLimited() throws Exception {
        // An ephemeral loopback port is bound and then closed at once, so it is very likely free
        // and connecting to it fails.
        int port;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        GatewayManager gateway = new GatewayManager();
        gateway.router().registerRoute("GET", "/down", "down-service");
        gateway.serviceDiscovery().registerService("down-service", "http://127.0.0.1:" + port, "1.0.0");
        // Five failed forwards each give 502 and leave the circuit OPEN, after which the next
        // request is answered 503.
        for (int i = 0; i < 5; i++) {
            assertEquals(502, gateway.handleRequest("GET", "/down", null, null).statusCode());
        }
        assertEquals("OPEN", gateway.circuitBreaker().getState("down-service"));
        assertEquals(503, gateway.handleRequest("GET", "/down", null, null).statusCode());

        // /busy has no route, yet the first 100 requests get 404 and the next gets 429, so
        // limiting applies to unrouted paths too.
        for (int i = 0; i < 100; i++) {
            assertEquals(404, gateway.handleRequest("GET", "/busy", null, null).statusCode());
        }
        assertEquals(429, gateway.handleRequest("GET", "/busy", null, null).statusCode());
    }
}
