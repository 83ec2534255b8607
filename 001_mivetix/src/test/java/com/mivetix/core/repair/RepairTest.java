/*
 * Covers repair tooling: directory snapshots, coordinated rollback, and a safe mode that disables
 * modules outside the core category. The first test snapshots a real directory, corrupts a file,
 * then rolls back and commits through the coordinator before checking the file. The second shows a
 * rollback against a deleted snapshot ending as failed. The third registers one core and one
 * other-category module, checks that safe mode turns off only the other one, and checks that
 * enabling all modules restores it.
 */
package com.mivetix.core.repair;

import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RepairTest {

    @TempDir
    Path dir;

    /**
     * Minimal module record: the name echoes the id and the version is fixed, so only the category
     * differs between the two modules.
     */
    record TestModule(String id, ModuleCategory category) implements HeroModule {
        public String name() { return id; }
        public String version() { return "1.0.0"; }
    }

    @Test
    void userSnapshotsAComponentAndRollsItBack() throws Exception {
        // The config goes into its own subfolder so it stays apart from the shaders directory
        // being snapshotted.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        Path component = dir.resolve("shaders");
        Files.createDirectories(component);
        Files.writeString(component.resolve("pack.json"), "{\"ok\":1}");
        MiveTix core = MiveTix.bootstrap();
        try {
            SnapshotManager snapshots = core.services().require(SnapshotManager.class);
            RollbackCoordinator rollbacks = core.services().require(RollbackCoordinator.class);
            // Before any snapshot exists, the component cannot be rolled back.
            assertFalse(rollbacks.canRollback(component.toString()));
            RepairSnapshot snapshot = snapshots.createSnapshot(component.toString());
            // The size is the byte total of the directory's files: {"ok":1} is 8 bytes.
            assertEquals(8L, snapshot.sizeBytes());
            assertTrue(rollbacks.canRollback(component.toString()));

            // Overwriting the file gives the rollback something to undo.
            Files.writeString(component.resolve("pack.json"), "broken");
            CoordinatedRollback rollback = rollbacks.rollback(component.toString(), snapshot.id());
            // The rollback is committed by its own id; afterwards the original content must be
            // back on disk and the rollback listed as committed.
            rollbacks.commitRollback(rollback.id());
            assertEquals("{\"ok\":1}", Files.readString(component.resolve("pack.json")));
            assertEquals("committed", rollbacks.getAvailableRollbacks().get(0).status());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void rollingBackToADeletedSnapshotFails() {
        // Built directly, with the coordinator using this snapshot manager.
        SnapshotManager snapshots = new SnapshotManager();
        RollbackCoordinator rollbacks = new RollbackCoordinator(snapshots);
        // Snapshotting a path that does not exist still returns a snapshot, with size 0.
        RepairSnapshot snapshot = snapshots.createSnapshot(dir.resolve("absent").toString());
        assertEquals(0L, snapshot.sizeBytes());
        snapshots.deleteSnapshot(snapshot.id());
        // The rollback is requested with the bare name "absent" rather than the full path.
        // Committing it against the deleted snapshot marks it failed, and a direct restore also
        // returns false.
        rollbacks.commitRollback(rollbacks.rollback("absent", snapshot.id()).id());
        assertEquals("failed", rollbacks.getAvailableRollbacks().get(0).status());
        assertFalse(snapshots.restoreSnapshot(snapshot.id()));
    }

    @Test
    void safeModeTurnsOffTheModulesOutsideTheCoreAndBackOn() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            core.moduleManager().register(new TestModule("test:core", ModuleCategory.CORE));
            core.moduleManager().register(new TestModule("test:shader", ModuleCategory.OTHER));
            // Every module is enabled first so safe mode has something to turn off.
            core.moduleManager().getAll().forEach(m -> m.enable());
            SafeModeLauncher launcher = core.services().require(SafeModeLauncher.class);

            // Only the OTHER-category module is disabled, the CORE module stays on, and the report
            // still counts both modules.
            SafeModeSession session = launcher.launchSafeMode();
            assertEquals(List.of("test:shader"), session.disabledModules());
            assertFalse(core.moduleManager().get("test:shader").orElseThrow().isEnabled());
            assertTrue(core.moduleManager().get("test:core").orElseThrow().isEnabled());
            assertEquals(2, launcher.getSafeModeReport().totalModules());

            // Enabling all modules turns the shader module back on and empties the disabled list.
            launcher.enableAllModules();
            assertTrue(core.moduleManager().get("test:shader").orElseThrow().isEnabled());
            assertTrue(launcher.getDisabledModules().isEmpty());
        } finally {
            core.shutdown();
        }
    }
}
