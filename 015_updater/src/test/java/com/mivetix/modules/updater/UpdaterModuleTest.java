/*
 * Exercises the updater module against a local HTTP server that answers /updates with a fixed list
 * of two releases as JSON. The update URL and the beta channel are written to the module's config
 * before enabling, so each check reads from that server. The tests then change the channel,
 * current version and URL on the update checker, and add releases to the manifest directly.
 */
package com.mivetix.modules.updater;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

class UpdaterModuleTest {

    /**
     * One beta release, 0.3.0-beta build 31, and one stable release, 0.2.0 build 20, each with its
     * channel and an ISO-8601 release date.
     */
    static final String RELEASES = """
            [{"version":"0.3.0-beta","buildNumber":"31","channel":"BETA","releaseDate":"2025-03-01T00:00:00Z",
              "changelog":"New menus","downloadUrl":"http://127.0.0.1/b.jar","fileSize":10,"checksum":"ab"},
             {"version":"0.2.0","buildNumber":"20","channel":"STABLE","releaseDate":"2025-02-01T00:00:00Z",
              "changelog":"Fixes","downloadUrl":"http://127.0.0.1/s.jar","fileSize":9,"checksum":"cd"}]""";

    @TempDir
    Path dir;
    MiveTix core;
    HttpServer server;
    UpdaterModule module;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port, which the config URL below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updates", exchange -> {
            byte[] body = RELEASES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        module = new UpdaterModule();
        core.services().require(ModuleLoader.class).load(module);
        var config = core.configManager().create("modules", module.id());
        config.set("updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates");
        config.set("updateChannel", "beta");
        core.moduleManager().get(module.id()).orElseThrow().enable();
    }

    @AfterEach
    void stop() {
        core.shutdown();
        server.stop(0);
    }

    @Test
    void checksTheUpdateServerOnTheConfiguredChannel() throws Exception {
        ReleaseInfo latest = module.checkForUpdates().get();
        assertEquals("0.3.0-beta", latest.version());
        assertEquals(UpdateChannel.BETA, latest.channel());
        assertEquals("2025-03-01T00:00:00Z", latest.releaseDate().toString());
        // The beta release counts as an update before any current version is set in this test.
        assertTrue(module.updateChecker().isUpdateAvailable(latest));

        module.updateChecker().setChannel(UpdateChannel.STABLE);
        module.updateChecker().setCurrentVersion("0.2.0");
        ReleaseInfo stable = module.checkForUpdates().get();
        assertEquals("0.2.0", stable.version());
        // The same version is not an update, 0.2 is expected to compare equal to 0.2.0, and a
        // newer 0.4.0 finds no update either.
        assertFalse(module.updateChecker().isUpdateAvailable(stable));
        module.updateChecker().setCurrentVersion("0.2");
        assertFalse(module.updateChecker().isUpdateAvailable(stable));
        module.updateChecker().setCurrentVersion("0.4.0");
        assertFalse(module.updateChecker().isUpdateAvailable(stable));
    }

    @Test
    void aServerErrorFailsTheCheck() {
        module.updateChecker().setUpdateUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/missing");
        ExecutionException failure = assertThrows(ExecutionException.class, () -> module.checkForUpdates().get());
        // The HTTP 404 fails the future, and get wraps the cause, whose message must mention the
        // status.
        assertTrue(failure.getCause().getMessage().contains("404"), failure.getCause().getMessage());
    }

    @Test
    void theLatestReleaseIsTheNewestOfTheChannel() {
        module.manifest().addRelease(new ReleaseInfo("1.0.0", "1", UpdateChannel.STABLE, Instant.parse("2025-01-01T00:00:00Z"), "", "", 0, ""));
        module.manifest().addRelease(new ReleaseInfo("1.1.0", "2", UpdateChannel.STABLE, Instant.parse("2025-06-01T00:00:00Z"), "", "", 0, ""));
        // Release 1.1.0 is newer than 1.0.0 by both version and release date, so latest must pick
        // it.
        assertEquals("1.1.0", module.manifest().latest(UpdateChannel.STABLE).version());
    }
}
