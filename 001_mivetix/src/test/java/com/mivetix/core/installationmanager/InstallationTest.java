/*
 * Drives installs against a local FileServer. The controller fetches a manifest, downloads each
 * package, checks it against the manifest's SHA-256 map, fetches the assets, and writes everything
 * into the target directory. If any step fails it rolls the target back. Further tests cover the
 * planner's step order, the manifest resolver's errors, and how the asset installer builds asset
 * URLs from the manifest URL.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InstallationTest {

    @TempDir
    Path dir;

    /**
     * UTF-8 bytes are used, so the files the server serves and the hashes computed from the same
     * text match exactly.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces the lowercase hex SHA-256 of the text's UTF-8 bytes, which is the form written into
     * the manifest's sha256 map.
     */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes(text)));
    }

    /**
     * Packages and hashes are spliced into the JSON as raw fragments, so callers pass
     * already-quoted entries; every manifest built here names the asset icons.png and has
     * totalSize 2048.
     */
    private static byte[] manifest(String packages, String hashes) {
        return bytes("{\"version\":\"2.0\",\"packages\":[" + packages + "],\"assets\":[\"icons.png\"],"
                + "\"totalSize\":2048,\"sha256\":{" + hashes + "}}");
    }

    @Test
    void anInstallFetchesVerifiesAndPlacesItsPackagesAndRollsBackWhenOneIsMissingOrAltered() throws Exception {
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        MiveTix core = MiveTix.bootstrap();
        // Hashes are taken from the exact texts that the v2 routes serve, so v2 verifies and any
        // route serving other bytes does not.
        String hashes = "\"core.jar\":\"" + sha256("core") + "\",\"ui.jar\":\"" + sha256("ui") + "\"";
        // The v2 routes are all consistent. The v3 ui.jar serves text that differs from its listed
        // hash, and v4 lists gone.jar, which has no route and no hash.
        try (FileServer server = new FileServer(Map.of(
                "/v2/manifest.json", manifest("\"core.jar\",\"ui.jar\"", hashes),
                "/v2/core.jar", bytes("core"), "/v2/ui.jar", bytes("ui"), "/v2/icons.png", bytes("icons"),
                "/v3/manifest.json", manifest("\"core.jar\",\"ui.jar\"", hashes),
                "/v3/core.jar", bytes("core"), "/v3/ui.jar", bytes("ui, altered"),
                "/v4/manifest.json", manifest("\"core.jar\",\"gone.jar\"", hashes),
                "/v4/core.jar", bytes("core")))) {
            InstallationController installs = core.services().require(InstallationController.class);
            Path v2 = dir.resolve("v2");
            InstallationSession done =
                    installs.startInstall(new InstallRequest(server.url("/v2/manifest.json"), v2.toString()));
            assertEquals("completed", installs.getStatus(done.id()));
            assertEquals(1.0, installs.getProgress(done.id()));
            // The expected value is the working directory's usable disk space in MB (bytes /
            // 1048576), and the delta of 1024 MB allows for the disk changing between the two
            // reads.
            assertEquals(new File(System.getProperty("user.dir")).getUsableSpace() / (1024 * 1024),
                    installs.validateEnvironment().freeDiskMB(), 1024, "the disk's free space, not the heap's");
            assertEquals("core", Files.readString(v2.resolve("core.jar")));
            assertEquals("ui", Files.readString(v2.resolve("ui.jar")));

            // Both versions download core.jar successfully, but v3 then fails the hash check and
            // v4 cannot fetch gone.jar; the rollback must remove the core.jar already written.
            for (String version : new String[] {"v3", "v4"}) {
                Path target = dir.resolve(version);
                InstallationSession failed = installs.startInstall(
                        new InstallRequest(server.url("/" + version + "/manifest.json"), target.toString()));
                assertEquals("rolled-back", installs.getStatus(failed.id()), version);
                assertFalse(Files.exists(target.resolve("core.jar")), version);
            }
            // This server has no icons.png, so only the asset step fails, and the rollback still
            // has to remove the verified core.jar.
            try (FileServer noIcons = new FileServer(Map.of("/v6/manifest.json", manifest("\"core.jar\"", hashes),
                    "/v6/core.jar", bytes("core")))) {
                Path v6 = dir.resolve("v6");
                InstallationSession failed =
                        installs.startInstall(new InstallRequest(noIcons.url("/v6/manifest.json"), v6.toString()));
                assertEquals("rolled-back", installs.getStatus(failed.id()), "its asset is missing");
                assertFalse(Files.exists(v6.resolve("core.jar")));
            }
            // When the manifest itself cannot be fetched, startInstall returns null and creates no
            // session.
            assertNull(installs.startInstall(new InstallRequest(server.url("/v5/manifest.json"), v2.toString())));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aPlanListsPackagesThenAssetsAndAManifestNeedsPackagesAndASize() {
        // A planner that has not planned anything yet reports its plan as invalid.
        DependencyPlanner planner = new DependencyPlanner();
        assertFalse(planner.validatePlan().valid());
        InstallPlan plan =
                planner.planDependencies(new InstallManifest("2.0", List.of("core"), List.of("icons"), 10, Map.of()));
        // Package steps come before asset steps, each as a prefixed text line.
        assertEquals(List.of("Install package: core", "Install asset: icons"), plan.steps());
        assertTrue(planner.validatePlan().valid());
        // Both errors are reported together and in this order when a manifest has an empty package
        // list and a total size of 0.
        assertEquals(List.of("No packages defined", "Invalid total size"),
                new ManifestResolver().validateManifest(
                        new InstallManifest("2.0", List.of(), List.of(), 0, Map.of())).errors());
    }

    @Test
    void assetsComeFromBesideTheManifestAndOneMissingFailsTheResult() throws Exception {
        // Only /a/icons.png is served. Asset URLs are formed beside the manifest URL, so icons.png
        // is found at /a/icons.png and sounds.ogg is not.
        try (FileServer server = new FileServer(Map.of("/a/icons.png", bytes("icons")))) {
            AssetInstaller assets = new AssetInstaller();
            AssetResult result =
                    assets.installAssets(server.url("/a/manifest.json"), List.of("icons.png", "sounds.ogg"));
            // One missing asset fails the whole result, and count still shows the one asset that
            // was installed.
            assertEquals(List.of(false, 1), List.of(result.success(), result.count()));
            assertEquals(List.of("icons.png"), assets.getInstalledAssets());
        }
    }
}
