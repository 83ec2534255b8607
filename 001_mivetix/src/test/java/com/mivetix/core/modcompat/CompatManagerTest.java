/*
 * Checks that CompatManager, taken from a bootstrapped core, finds no critical conflict for a
 * single mod. It then flags a CRITICAL conflict once the same mod id is registered again with
 * another version.
 */
package com.mivetix.core.modcompat;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CompatManagerTest {

    @TempDir
    Path configDir;

    @Test
    void compatManagerFlagsADuplicateModAsCritical() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CompatManager compat = core.services().require(CompatManager.class);
            compat.registerMod("jei", "JEI", "15.0", "forge", "1");
            assertFalse(compat.analyzeCompatibility().critical());
            // The same id "jei", now at 14.0 beside 15.0, forms the duplicate that yields one
            // conflict and the summary text checked below.
            compat.registerMod("jei", "JEI", "14.0", "forge", "1");
            CompatibilityReport report = compat.analyzeCompatibility();
            assertTrue(report.critical());
            assertEquals(ConflictSeverity.CRITICAL, report.conflicts().get(0).severity());
            assertEquals("Found 1 conflict(s)", report.summary());
        } finally {
            core.shutdown();
        }
    }
}
