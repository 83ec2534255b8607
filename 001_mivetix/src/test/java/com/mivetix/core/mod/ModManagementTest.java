/*
 * Covers mod management in a bootstrapped core. ModRegistry holds installed mods and their enabled
 * state, and DependencyResolver checks declared dependencies against registered mods.
 * ConflictAnalyzer tracks declared conflicts until they are resolved, and CompatibilityManager
 * decides per game version from explicit overrides. UpdateManager compares released versions with
 * the installed one and can apply, skip or roll back. The second test builds the registry and
 * update manager directly, each with its own diagnostics, to check version ordering.
 */
package com.mivetix.core.mod;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModManagementTest {

    @TempDir
    Path configDir;

    /**
     * Builds a mod whose name equals its id, on the fabric loader, with the remaining fields fixed
     * so only id and version vary between calls.
     */
    private static ModInfo mod(String id, String version) {
        return new ModInfo(id, id, version, "fabric", "alice", "", false);
    }

    @Test
    void userInstallsModsAndChecksDependenciesConflictsCompatibilityAndUpdates() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ModRegistry registry = core.services().require(ModRegistry.class);
            assertTrue(registry.register(mod("sodium", "1.0.0")));
            registry.enable("sodium");
            assertTrue(registry.isEnabled("sodium"));

            DependencyResolver resolver = core.services().require(DependencyResolver.class);
            resolver.addDependency("sodium", "fabric-api");
            // A dependency stays unmet until a mod with that id is registered; until then it is
            // listed as unsatisfied.
            assertFalse(resolver.resolve("sodium").resolved());
            assertEquals(List.of("fabric-api"), resolver.unsatisfiedDependencies("sodium"));
            registry.register(mod("fabric-api", "0.90.0"));
            assertTrue(resolver.resolve("sodium").resolved());

            ConflictAnalyzer conflicts = core.services().require(ConflictAnalyzer.class);
            conflicts.addConflict("sodium", "optifine", "Both replace the renderer", "render");
            assertEquals("optifine", conflicts.analyze("sodium").get(0).conflictingModId());
            // A resolved conflict no longer counts, so hasConflicts turns false.
            conflicts.resolveConflict("sodium", "optifine", "Removed optifine");
            assertFalse(conflicts.hasConflicts("sodium"));

            CompatibilityManager compatibility = core.services().require(CompatibilityManager.class);
            compatibility.registerMod("sodium", "fabric");
            compatibility.addCompatibilityOverride("sodium", "1.20.1", true);
            assertTrue(compatibility.checkCompatibility("sodium", "1.20.1").compatible());
            // Only the game version given an override is compatible; 1.19.4 has no override and is
            // not.
            assertFalse(compatibility.checkCompatibility("sodium", "1.19.4").compatible());
            assertEquals(List.of("sodium"), compatibility.getCompatibleMods("fabric", "1.20.1"));
            compatibility.addCompatibilityOverride("sodium", "1.20.1", false);
            // Setting the override to false drops the mod from the compatible list.
            assertEquals(List.of(), compatibility.getCompatibleMods("fabric", "1.20.1"));

            UpdateManager updates = core.services().require(UpdateManager.class);
            // With no release newer than 1.0.0, no update is available.
            assertFalse(updates.checkForUpdate("sodium").available());
            updates.releaseVersion("sodium", "1.2.0");
            UpdateInfo info = updates.checkForUpdate("sodium");
            assertEquals("1.0.0", info.currentVersion());
            assertTrue(info.available());
            // Applying moves the mod to 1.2.0 and clears it from the available list; rollback then
            // returns it to 1.0.0.
            assertTrue(updates.applyUpdate("sodium"));
            assertEquals("1.2.0", updates.checkForUpdate("sodium").currentVersion());
            assertTrue(updates.getAvailableUpdates().isEmpty());
            assertTrue(updates.rollback("sodium"));
            assertEquals("1.0.0", updates.checkForUpdate("sodium").currentVersion());

            // The report values are pinned for the state left by the steps above.
            assertEquals(new ModReport(2, 1, 0, 1, 0), core.services().require(ModDiagnostics.class).generateReport());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void updatesFollowVersionOrderSkipsAndRollbacks() {
        ModRegistry registry = new ModRegistry(new ModDiagnostics());
        registry.register(mod("iris", "1.6.4"));
        UpdateManager updates = new UpdateManager(registry, new ModDiagnostics());
        // Versions are compared by number, not as text. 1.6.10 is newer than 1.6.4, although as a
        // string it sorts before it.
        updates.releaseVersion("iris", "1.6.10");
        assertTrue(updates.checkForUpdate("iris").available());
        updates.applyUpdate("iris");
        assertTrue(updates.rollback("iris"));
        assertEquals("1.6.4", updates.checkForUpdate("iris").currentVersion());
        // A skipped version is no longer offered.
        updates.skipVersion("iris", "1.6.10");
        assertFalse(updates.checkForUpdate("iris").available());
        // A release older than the installed 1.6.4 is not offered either, and an unknown mod id
        // has no update.
        updates.releaseVersion("iris", "1.5.0");
        assertFalse(updates.checkForUpdate("iris").available());
        assertFalse(updates.checkForUpdate("unknown").available());
    }
}
