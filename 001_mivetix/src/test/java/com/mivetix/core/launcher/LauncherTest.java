/*
 * Tests the launcher's primary manager from the core: it registers profiles, launches only those
 * that pass validation, counts every attempt, installs versions, persists settings under the
 * config directory and asks the update coordinator for updates. Other tests pin the settings
 * floors and the accepted version patterns.
 */
package com.mivetix.core.launcher;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.autoupdater.UpdateCoordinator;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LauncherTest {

    @TempDir
    Path configDir;

    @Test
    void aProfileLaunchesOnlyWhenItsChecksPassAndEveryAttemptIsCounted() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PrimaryManager launcher = core.services().require(PrimaryManager.class);
            launcher.initialize("{}");
            assertTrue(launcher.registryManager().registerProfile(new LauncherProfile("survival", "Survival", 4096)));
            assertTrue(launcher.registryManager().registerProfile(new LauncherProfile("tiny", "Tiny", 256)));

            // A launch that passes gives a message built from the profile name and a non-null
            // process id.
            LaunchResult launched = launcher.launch("survival");
            assertTrue(launched.success());
            assertEquals("Launched Survival", launched.message());
            assertNotNull(launched.processId());
            assertEquals("Profile not found: creative", launcher.launch("creative").message());
            // The 256 MB profile is refused by validation with this message.
            assertEquals("Validation failed", launcher.launch("tiny").message());
            // An empty Java path makes validation fail for a profile that launched before.
            launcher.configurationManager().setJavaPath("");
            assertFalse(launcher.launch("survival").success());

            assertTrue(launcher.installVersion("1.20.4"));
            assertTrue(launcher.installVersion("24w14a"));
            assertFalse(launcher.installVersion("latest"));
            // The expected counts come only from the calls above: four launches, one of them
            // successful, and three installs, two of them accepted.
            assertEquals(new LauncherReport(4, 1, 3, 3, 2, 0), launcher.diagnosticsManager().generateReport());

            launcher.configurationManager().setTheme("light");
            // save writes launcher/settings.json under the config directory.
            assertTrue(launcher.configurationManager().save());
            assertTrue(Files.readString(configDir.resolve("launcher/settings.json")).contains("light"));
            launcher.configurationManager().setTheme("dark");
            // A second initialize reloads the saved theme, which replaces the unsaved "dark".
            launcher.initialize("{}");
            assertEquals("light", launcher.configurationManager().getTheme(), "initialize loads the saved settings");

            try (FileServer server = new FileServer(Map.of("/stable/latest.json",
                    "{\"version\":\"2.0.0\",\"files\":{\"client.jar\":{\"sha256\":\"x\",\"size\":1}}}"
                            .getBytes(StandardCharsets.UTF_8)))) {
                // Once the coordinator points at this server, the update check reads
                // /stable/latest.json, and the expected patch URL follows /stable/<version>.patch.
                core.services().require(UpdateCoordinator.class).setServerUrl(server.url("/"));
                assertEquals(new UpdateStatus(true, "2.0.0", server.url("/stable/2.0.0.patch")),
                        launcher.checkForUpdates());
            }
        } finally {
            core.shutdown();
        }
    }

    @Test
    void settingsKeepTheirFloorsAndIgnoreNulls() {
        ConfigurationManager settings = new ConfigurationManager();
        // 256 is raised to the 512 floor; in the window size, 800 is kept and a height of 300 is
        // raised to 480.
        settings.setRamAllocation(256);
        settings.setWindowSize(800, 300);
        // Null theme and Java path are ignored, which leaves the defaults "dark" and "java".
        settings.setTheme(null);
        settings.setJavaPath(null);
        assertEquals(512, settings.getRamAllocation());
        assertEquals(new WindowSize(800, 480), settings.getWindowSize());
        assertEquals("dark", settings.getTheme());
        assertEquals("java", settings.getJavaPath());
    }

    @Test
    void versionChecksAcceptReleasesPreReleasesAndSnapshotsOnly() {
        ValidationManager validation = new ValidationManager(new RegistryManager(), new ConfigurationManager());
        // Accepted forms are two- or three-part releases, -preN and -rcN suffixes, and snapshots
        // such as 24w14a; a lone number, a trailing dot, a snapshot without its letter, a word, or
        // an empty string is rejected.
        for (String version : new String[] {"1.21", "1.20.4", "1.21-pre1", "1.20.5-rc2", "24w14a"}) {
            assertTrue(validation.validateVersion(version), version);
        }
        for (String version : new String[] {"1", "1.21.", "24w14", "release", ""}) {
            assertFalse(validation.validateVersion(version), version);
        }
    }
}
