/*
 * Checks that files written under a workspace profile stay on disk after the profile is deleted
 * and the core restarts. In the second run a profile with the same id sees them again. Paths from
 * `resolve` sit under `workspaceRoot()`, and both runs use the same config directory, so the
 * second bootstrap finds the first run's files.
 */
package com.mivetix.core.workspace;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceManagerTest {

    @TempDir
    Path dir;

    @Test
    void savesWorkspaceFilesAndRestoresThemAfterRestart() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            WorkspaceManager workspaces = core.services().require(WorkspaceManager.class);
            // `resolve` places a relative name under the workspace root.
            assertEquals(workspaces.workspaceRoot().resolve("notes.txt"), workspaces.resolve("notes.txt"));
            workspaces.createProfile("build", "Building");
            workspaces.activateProfile("build");
            // The file is written while "build" is the active profile.
            Files.writeString(workspaces.resolve("notes.txt"), "castle plans");
            workspaces.deleteProfile("build");
            // Deleting the active profile leaves no profile active.
            assertNull(workspaces.activeProfile());
        } finally {
            core.shutdown();
        }

        // A second bootstrap reads the same config directory, because the system property is still
        // set.
        core = MiveTix.bootstrap();
        try {
            WorkspaceManager workspaces = core.services().require(WorkspaceManager.class);
            workspaces.createProfile("build", "Building");
            workspaces.activateProfile("build");
            assertEquals("Building", workspaces.activeProfile().name());
            // The note from the first run is still there, so deleting the profile did not remove
            // its files.
            assertEquals("castle plans", Files.readString(workspaces.resolve("notes.txt")));
        } finally {
            core.shutdown();
        }
    }
}
