/*
 * Runs one update component through download and install against a local `FileServer`. A download
 * completes only when the fetched bytes match the component's expected hash, and a missing file
 * leaves the component FAILED. Installing replaces the file under the config directory's "updates"
 * folder, and one rollback brings the earlier content back. The server is closed by
 * try-with-resources before the `finally` shuts the core down.
 */
package com.mivetix.core.update;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class UpdatePipelineTest {

    @TempDir
    Path configDir;

    @Test
    void anUpdateDownloadsOnlyWithItsHashAndInstallsUntilRolledBack() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try (FileServer server = new FileServer(Map.of("/u/core.jar", "abc".getBytes(StandardCharsets.UTF_8)))) {
            DownloadPipeline downloads = core.services().require(DownloadPipeline.class);
            InstallationEngine engine = core.services().require(InstallationEngine.class);
            // This is the hash the pipeline must compute for the served bytes "abc" for the
            // download to complete.
            String abcSha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
            UpdateComponent core2 = new UpdateComponent("core", "Core 2", server.url("/u/core.jar"), abcSha);
            assertTrue(downloads.startDownload(core2));
            assertEquals(DownloadPipeline.DownloadState.COMPLETED, downloads.state("core"));
            // The same file with a hash that does not match is refused.
            assertFalse(downloads.startDownload(new UpdateComponent("bad", "Bad", server.url("/u/core.jar"), "00")));
            // The server answers 404 for this path, so the download fails and its state is FAILED.
            assertFalse(downloads.startDownload(
                    new UpdateComponent("gone", "Gone", server.url("/u/gone.jar"), abcSha)));
            assertEquals(DownloadPipeline.DownloadState.FAILED, downloads.state("gone"));

            // The existing "old" content gives the rollback something to restore.
            Path installed = Files.createDirectories(configDir.resolve("updates")).resolve("core");
            Files.writeString(installed, "old");
            assertTrue(engine.install(core2));
            assertEquals(InstallationEngine.InstallState.ACTIVE, engine.state("core"));
            assertEquals("abc", Files.readString(installed));
            // "gone" never finished downloading, so it cannot be installed.
            assertFalse(engine.install(new UpdateComponent("gone", "Gone", server.url("/u/gone.jar"), abcSha)),
                    "only what was downloaded installs");
            assertTrue(engine.rollback("core"));
            // A second rollback of the same component is refused, and the state stays ROLLED_BACK.
            assertFalse(engine.rollback("core"));
            assertEquals(InstallationEngine.InstallState.ROLLED_BACK, engine.state("core"));
            assertEquals("old", Files.readString(installed));
        } finally {
            core.shutdown();
        }
    }
}
