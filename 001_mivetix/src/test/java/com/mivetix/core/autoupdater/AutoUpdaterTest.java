/*
 * Serves release manifests and patches from an in-process FileServer and drives the
 * UpdateCoordinator of a booted core through checking, downloading, verifying, applying,
 * notifying, scheduling and rollback. Each manifest is JSON built by the helpers: a version, a
 * changelog, the patch's SHA-256, and a map from file path to hash and size. The beta patch
 * matches its declared hash, while alpha declares the hash of different bytes, so applying alpha
 * must fail. Further tests check the manifest comparator, binary patch round trips, and that a
 * signature is the SHA-256 hex string.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AutoUpdaterTest {

    @TempDir
    Path configDir;

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Builds one release manifest; each file argument is a JSON member made by file(), joined with
     * commas into the files object.
     */
    private static byte[] release(String version, String patchSha256, String... files) {
        return bytes("{\"version\":\"" + version + "\",\"changelog\":\"Faster start\",\"patchSha256\":\""
                + patchSha256 + "\",\"files\":{" + String.join(",", files) + "}}");
    }

    /**
     * Builds one manifest entry; for example, file("a", "h", 3) gives "a":{"sha256":"h","size":3}.
     */
    private static String file(String path, String sha256, long size) {
        return "\"" + path + "\":{\"sha256\":\"" + sha256 + "\",\"size\":" + size + "}";
    }

    @Test
    void anUpdateIsFoundOnTheChannelDownloadedVerifiedAppliedNotifiedScheduledAndRolledBack() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        UpdateCoordinator updates = core.services().require(UpdateCoordinator.class);
        // Besides latest.json, the beta channel serves a manifest named after the running version,
        // which is the current release the latest one is compared with.
        String running = MiveTix.getVersion();
        byte[] patch = bytes("patch to 1.0.1");
        try (FileServer server = new FileServer(Map.of(
                "/beta/latest.json", release("1.0.1", sha256(patch),
                        file("client.jar", "b", 20), file("lib/new.jar", "n", 5), file("same.txt", "s", 1)),
                "/beta/" + running + ".json", release(running, "",
                        file("client.jar", "a", 10), file("lib/old.jar", "o", 3), file("same.txt", "s", 1)),
                "/beta/1.0.1.patch", patch,
                "/alpha/latest.json", release("1.0.1", sha256(bytes("another patch")), file("client.jar", "b", 20)),
                "/alpha/1.0.1.patch", patch))) {
            updates.setServerUrl(server.url("/"));
            // With no channel set, the coordinator uses "stable", for which the server has no
            // files, so no update is found.
            assertEquals(new UpdateCheckResult(false, running, 0, "stable"), updates.checkForUpdates());
            updates.setChannel("beta");
            // "nightly" is not served either, yet the next check still reports beta, so switching
            // to this unknown channel is expected not to replace the previous one.
            updates.setChannel("nightly");
            // Three changes against the running release: client.jar altered, lib/new.jar added and
            // lib/old.jar removed; same.txt is identical and not counted.
            assertEquals(new UpdateCheckResult(true, "1.0.1", 3, "beta"), updates.checkForUpdates());
            PendingUpdate pending = updates.getPendingUpdates().get(0);
            // 25 bytes is the size of the new release's files that differ, 20 for client.jar plus
            // 5 for lib/new.jar; same.txt's 1 byte is left out.
            assertEquals(List.of(25L, "Faster start"), List.of(pending.sizeBytes(), pending.changelog()));
            assertTrue(updates.applyUpdate(pending.id()));
            assertFalse(updates.applyUpdate("unknown"));
            assertEquals("applied", updates.getPendingUpdates().get(0).status());
            assertEquals(List.of("success"), updates.getUpdateHistory().stream().map(PendingUpdate::status).toList());

            updates.setChannel("alpha");
            // Alpha has no manifest for the running version, and its single listed file gives a
            // change count of 1.
            assertEquals(new UpdateCheckResult(true, "1.0.1", 1, "alpha"), updates.checkForUpdates());
            String altered = updates.getPendingUpdates().stream()
                    .filter(u -> u.channel().equals("alpha")).findFirst().orElseThrow().id();
            // The alpha patch bytes do not match the declared hash of "another patch", so applying
            // fails and adds the "Update Failed" notification.
            assertFalse(updates.applyUpdate(altered));
            assertEquals(List.of("Update Available", "Update Applied", "Update Available", "Update Failed"),
                    updates.notificationService().getNotifications().stream().map(UpdateNotification::title).toList());

            updates.scheduler().scheduleCheck(60_000);
            assertTrue(updates.scheduler().isScheduled());
            // The delay is in milliseconds; a check due 60 000 ms ahead must be more than 50 000
            // ms from now, which leaves slack for the time the test itself takes.
            assertTrue(updates.scheduler().nextCheckTime() > System.currentTimeMillis() + 50_000);
            assertTrue(updates.scheduler().runNow());
            // runNow checks alpha again, and that update is already pending, so the list stays at
            // two.
            assertEquals(2, updates.getPendingUpdates().size(), "the alpha update was already pending");

            assertTrue(updates.rollbackUpdate(pending.id()));
            // A second rollback of the same update fails, and the rolled-back update has left the
            // pending list.
            assertFalse(updates.rollbackUpdate(pending.id()));
            assertFalse(updates.getPendingUpdates().stream().map(PendingUpdate::id).toList().contains(pending.id()));
        } finally {
            // Cancelling in finally keeps the scheduled check from outliving the test and the
            // shut-down core.
            updates.scheduler().cancelScheduledCheck();
            core.shutdown();
        }
    }

    @Test
    void releasesDifferByTheirAddedRemovedAndAlteredFilesOnly() {
        // "a" is unchanged, "b" changes hash and size, "c" is only in current and "d" only in
        // latest, which gives altered b, added d and removed c.
        Map<String, ReleaseFile> current =
                Map.of("a", new ReleaseFile("1", 1), "b", new ReleaseFile("2", 2), "c", new ReleaseFile("3", 3));
        Map<String, ReleaseFile> latest =
                Map.of("a", new ReleaseFile("1", 1), "b", new ReleaseFile("9", 4), "d", new ReleaseFile("4", 5));
        assertEquals(new VersionDiff("1.0", "1.1", List.of("b"), List.of("d"), List.of("c")),
                new ManifestComparator().compare("1.0", "1.1", current, latest));
    }

    @Test
    void aPatchTurnsTheOldBinaryIntoTheNewOne() {
        BinaryDiffer differ = new BinaryDiffer();
        byte[] old = "hero client 1.0.0".getBytes(StandardCharsets.UTF_8);
        // Covers a longer target, a shorter one and the empty array; each must be rebuilt exactly
        // from the old bytes plus its diff.
        for (String next : new String[] {"hero client 1.0.1 with more", "hero 2", ""}) {
            byte[] data = next.getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(data, differ.applyPatch(old, differ.computeDiff(old, data)), next);
        }
        // A null old binary yields no diff rather than an exception.
        assertNull(differ.computeDiff(null, old));
    }

    @Test
    void aSignatureIsTheSha256OfTheDataNotItsHashCode() throws Exception {
        IntegrityValidator validator = new IntegrityValidator();
        String data = "hero client 1.0.1";
        assertTrue(validator.validateSignature(data, sha256(bytes(data))));
        // The Java hashCode of the string is not accepted in place of its digest.
        assertFalse(validator.validateSignature(data, String.valueOf(data.hashCode())));
    }
}
