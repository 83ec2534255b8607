/*
 * Tests the Android launcher against a local HTTP server on a free loopback port. One test signs
 * in, downloads a package, checks its checksum, signature and manifest, allocates and cleans
 * storage, launches profiles and runs an update on two channels, all through the bootstrapped
 * LauncherController. The other builds the verifier, download engine and update manager directly.
 * It checks that a changed package, a missing or broken manifest, a failed download retried later
 * and an unreachable update server are each reported as failures.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.bootstrap.MiveTix;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class LauncherControllerTest {

    @TempDir
    Path dir;

    /** Serves a package at /game.apk and, at /update, the stable channel's newest build. */
    private HttpServer server(byte[] apk) throws Exception {
        // Port 0 lets the system choose a free port, and the base URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each handler sends the exact length before the body and closes the exchange, so the
        // client receives a complete response.
        server.createContext("/game.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.createContext("/update", ex -> {
            // The channel is read from the raw query: channel=stable gets 9.1.0 and any other
            // query gets 0.0.1, and both answers point back at the same package with its size.
            String channel = ex.getRequestURI().getQuery();
            String version = channel.equals("channel=stable") ? "9.1.0" : "0.0.1";
            byte[] body = ("{\"version\":\"" + version + "\",\"url\":\"" + base + "/game.apk\",\"size\":"
                    + apk.length + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    void aNewUserSignsInDownloadsVerifiesLaunchesAndUpdates() throws Exception {
        byte[] apk = "game package bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = server(apk);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both properties are read when the core boots, so they are set first; the update URL is
        // cleared in finally because system properties outlive the test.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        System.setProperty("hero.client.launcher.update.url", base + "/update");
        MiveTix core = MiveTix.bootstrap();
        try {
            var launcher = core.services().require(LauncherController.class);
            assertTrue(launcher.initialize().success());
            assertNotNull(launcher.accountBootstrap().login("token-1"));
            assertTrue(launcher.accountBootstrap().isAuthenticated());

            String target = dir.resolve("downloads/game.apk").toString();
            // The download finishes before the call returns: the task is already completed, and
            // the file holds exactly the served bytes.
            DownloadTask task = launcher.downloadEngine().startDownload(base + "/game.apk", target);
            assertEquals("completed", task.status());
            assertEquals(apk.length, task.totalBytes());
            assertArrayEquals(apk, Files.readAllBytes(Path.of(target)));

            var verifier = launcher.packageVerifier();
            // verifyChecksum takes the SHA-256 digest as Base64, while verifySignature takes the
            // same digest as hex.
            String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk));
            assertTrue(verifier.verifyChecksum(target, sha));
            assertTrue(verifier.verifySignature(target, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))));
            Files.writeString(dir.resolve("manifest.json"), "{\"package\":\"game\"}");
            assertTrue(verifier.validateManifest(dir.resolve("manifest.json").toString()).valid());

            var storage = launcher.storageManager();
            assertEquals(new File(System.getProperty("user.home")).getTotalSpace(), storage.getTotalSpace());
            // 1024 bytes fit and count as both used space and cache; a request one byte larger
            // than free space is refused without changing the count, and cleanupCache frees the
            // 1024 and returns that amount.
            assertTrue(storage.allocateSpace(target, 1024));
            assertEquals(1024, storage.getStorageInfo().usedBytes());
            assertFalse(storage.allocateSpace(target, storage.getFreeSpace() + 1));
            assertEquals(1024, storage.getCacheSize());
            assertEquals(1024, storage.cleanupCache());
            assertEquals(0, storage.getUsedSpace());

            // A named profile launches and its session becomes the active one, while a null
            // profile fails; the report then reflects those two attempts.
            LaunchStatus status = launcher.launchProfile("survival");
            assertTrue(status.success());
            assertEquals(status.sessionId(), launcher.sessionManager().getActiveSession().id());
            assertFalse(launcher.launchProfile(null).success());
            assertEquals(new AndroidReport(2, 1, 1, 0, 0), launcher.diagnosticsManager().generateReport());

            var updates = launcher.updateManager();
            // On the default channel the server offers 9.1.0, which counts as an update; download
            // and install then succeed, and the status stays installing.
            UpdateInfo info = updates.checkForUpdate();
            assertTrue(info.available());
            assertEquals("9.1.0", info.version());
            assertTrue(updates.downloadUpdate());
            assertTrue(updates.installUpdate());
            assertEquals("installing", updates.getUpdateStatus());
            // On beta the server answers 0.0.1, so the check must compare versions, not just
            // notice that a version was returned.
            updates.setUpdateChannel("beta");
            assertFalse(updates.checkForUpdate().available(), "an older build is no update");
        } finally {
            core.shutdown();
            // The core is shut down before the server is stopped, so nothing in the core is left
            // calling a closed server.
            server.stop(0);
            System.clearProperty("hero.client.launcher.update.url");
        }
    }

    @Test
    void aChangedPackageOrAFailedFetchIsCaught() throws Exception {
        // The digest is taken from the original content and the file is then overwritten, so the
        // checksum must fail on the new bytes.
        Path pkg = Files.writeString(dir.resolve("game.apk"), "original");
        String sha = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pkg)));
        var verifier = new PackageVerifier();
        Files.writeString(pkg, "tampered");
        assertFalse(verifier.verifyChecksum(pkg.toString(), sha));
        // A missing package fails the checksum, and a missing or truncated manifest is reported as
        // invalid rather than thrown.
        assertFalse(verifier.verifyChecksum(dir.resolve("missing.apk").toString(), sha));
        assertFalse(verifier.validateManifest(dir.resolve("missing.json").toString()).valid());
        Files.writeString(dir.resolve("broken.json"), "{\"package\":");
        assertFalse(verifier.validateManifest(dir.resolve("broken.json").toString()).valid());

        var engine = new DownloadEngine();
        Path source = dir.resolve("late.bin");
        // The source file does not exist yet, so the first attempt ends failed; once it is
        // written, retryFailed with the same task id completes it, giving progress 100.0 and one
        // completed download.
        DownloadTask failed = engine.startDownload(source.toUri().toString(), dir.resolve("out/late.bin").toString());
        assertEquals("failed", failed.status());
        Files.writeString(source, "now here");
        engine.retryFailed(failed.id());
        assertEquals(100.0, engine.getProgress(failed.id()));
        assertEquals(1, engine.getCompletedDownloads().size());

        // Port 1 on loopback is expected to refuse connections, so every update step returns false
        // instead of throwing.
        System.setProperty("hero.client.launcher.update.url", "http://127.0.0.1:1/update");
        try {
            var updates = new UpdateManager();
            assertFalse(updates.checkForUpdate().available(), "an unreachable server gives no update");
            assertFalse(updates.downloadUpdate());
            assertFalse(updates.installUpdate());
        } finally {
            System.clearProperty("hero.client.launcher.update.url");
        }
    }
}
