/*
 * Boots a fresh core for each test and checks the shared services: feature flags, a JSON-file
 * configuration, localization with fallback, JSON serialization, logging, telemetry, and an HTTP
 * networking layer. The networking test starts a local JDK HTTP server that echoes the method, the
 * body and a header, then checks that a request to a port known to be closed fails.
 */
package com.mivetix.core.sharedcore;

import com.mivetix.bootstrap.MiveTix;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SharedCoreTest {

    /**
     * Small record used to round-trip values through the JSON serializer.
     */
    record Item(String id, int count) {}

    @TempDir
    Path dir;
    MiveTix core;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    private <T> T get(Class<T> type) {
        return core.services().require(type);
    }

    @Test
    void flagsConfigurationLocalizationAndSerializationWork() {
        FeatureFlagSystem flags = get(FeatureFlagSystem.class);
        flags.setFlag("new-hud", false);
        // A flag that is off globally can still be enabled for one user, while other users keep
        // the global value.
        flags.enableForUser("new-hud", "steve");
        assertTrue(flags.isEnabledForUser("new-hud", "steve"));
        assertFalse(flags.isEnabledForUser("new-hud", "alex"));

        String file = dir.resolve("shared/settings.json").toString();
        ConfigurationFramework config = get(ConfigurationFramework.class);
        // Save reports false before load has named a file; loading a file that does not exist yet
        // still returns true, and later saves write to it.
        assertFalse(config.save());
        assertTrue(config.load(file));
        config.setConfig("theme", "dark");
        assertTrue(config.save());
        config.reset();
        assertTrue(config.load(file));
        assertEquals("dark", config.getConfig("theme"));

        LocalizationEngine i18n = get(LocalizationEngine.class);
        i18n.addBundle("en_US", Map.of("greet", "Hello {name}", "bye", "Bye"));
        i18n.addBundle("de_DE", Map.of("greet", "Hallo {name}"));
        i18n.setLocale("de_DE");
        // Braced placeholders are filled from the map, "bye", which is missing from the German
        // bundle, falls back to en_US, and an unknown key comes back wrapped in exclamation marks.
        assertEquals("Hallo Steve", i18n.translate("greet", Map.of("name", "Steve")));
        assertEquals("Bye", i18n.translate("bye"));
        assertEquals("!missing!", i18n.translate("missing"));

        SerializationLibrary json = get(SerializationLibrary.class);
        String text = json.serialize(new Item("apple", 3));
        assertEquals(new Item("apple", 3), json.deserialize(text, Item.class));
        assertEquals(List.of(new Item("a", 1), new Item("b", 2)),
                json.deserializeList(json.serializeList(List.of(new Item("a", 1), new Item("b", 2))), Item.class));
        // Untyped JSON numbers come back as Double, so 1 reads as 1.0, and malformed text gives
        // null instead of throwing.
        assertEquals(Map.of("a", 1.0), json.toMap("{\"a\":1}"));
        assertNull(json.deserialize("{broken", Item.class));
    }

    @Test
    void loggingDropsCallsBelowItsLevelAndTelemetryQueuesUntilFlushed() {
        LoggingFramework logging = get(LoggingFramework.class);
        StringBuilder appended = new StringBuilder();
        // The appender writes level and message with no separator between entries, which the
        // expected string below reflects.
        logging.addAppender("mem", e -> appended.append(e.level()).append(':').append(e.message()));
        logging.log("WARN", "low memory", Map.of("free", "12MB"));
        logging.log("INFO", "ready", null);
        // The debug call appends nothing, and the history lookup with lowercase "warn" still finds
        // the WARN entry.
        logging.log("debug", "tick", null);
        assertEquals("WARN:low memoryINFO:ready", appended.toString());
        assertEquals(1, logging.getLogHistory("warn").size());

        Telemetry telemetry = get(Telemetry.class);
        // An event tracked while telemetry is disabled is not queued, so only the metric is
        // pending until flush empties the queue.
        telemetry.setEnabled(false);
        telemetry.trackEvent("ignored", Map.of());
        telemetry.setEnabled(true);
        telemetry.trackMetric("fps", 60);
        assertEquals(1, telemetry.getPendingCount());
        telemetry.flush();
        assertEquals(0, telemetry.getPendingCount());
    }

    @Test
    void networkingLayerTalksToServerAndRetriesFailures() throws Exception {
        // Port 0 lets the OS pick a free port; the handler answers POST with 201 and anything else
        // with 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("X-Client")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            NetworkingLayer http = get(NetworkingLayer.class);
            http.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
            NetworkingLayer.HttpResponse posted = http.post("/echo", "hi", Map.of("X-Client", "mivetix"));
            assertEquals(201, posted.statusCode());
            assertEquals("POST hi mivetix", posted.body());
            // A null header map is accepted.
            assertEquals(200, http.get("/echo", null).statusCode());
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on, so the request
        // cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NetworkingLayer http = get(NetworkingLayer.class);
        // Once the retries fail, the layer throws UncheckedIOException rather than returning a
        // response.
        http.setRetryPolicy(1, 10);
        assertThrows(UncheckedIOException.class, () -> http.get("http://127.0.0.1:" + closedPort + "/x", null));
    }
}
