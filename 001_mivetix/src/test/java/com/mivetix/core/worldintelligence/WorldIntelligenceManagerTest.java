/*
 * Boots the whole core against a throwaway config folder and drives the world intelligence service
 * through one scenario: region and chunk scans, biome and ore lookups, structure searches, a
 * knowledge index and a diagnostic report. Each assertion reads what earlier calls left behind, so
 * the order of calls matters, above all for the scan total in the report. The core is shut down in
 * a finally block whatever fails.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WorldIntelligenceManagerTest {

    @TempDir
    Path configDir;

    @Test
    void playerScansTheWorldAndIndexesWhatWasFound() {
        // A JVM-wide system property, so it must be set before bootstrap for the core to take its
        // config folder from the temporary directory.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            WorldIntelligenceManager world = core.services().require(WorldIntelligenceManager.class);
            assertEquals(6, world.analyzeRegion(2, 1, 0, 0).size());
            assertEquals(8L, world.analyzeChunk(3, 1).blockCounts().get("diamond_ore"));
            assertEquals("desert", world.biomeAnalyzer().analyze(1, 0).biomeName());
            assertEquals("dangerous", world.biomeAnalyzer().riskAssessment(6 * 16, 0));
            assertEquals(new ResourceAnalyzer.OreDeposit("coal", 5, 44.0),
                    world.resourceAnalyzer().findOres(1, 0).get(0));
            assertEquals(0.66, world.resourceAnalyzer().getCachedDensity(3, 1).get("stone"), 1e-9);

            List<StructureDetector.Structure> villages = world.detectStructures("village", 3, 5);
            assertEquals(56, villages.get(0).x());
            assertEquals(88, villages.get(0).z());
            assertTrue(world.detectStructures("castle", 3, 5).isEmpty());

            KnowledgeIndex index = world.knowledgeIndex();
            assertTrue(index.indexSummary("survival", "Village at 56,88 near a desert"));
            assertFalse(index.indexSummary("survival", " "));
            // The summary was stored with lowercase desert, so this match shows that search
            // ignores case; the blank summary above was refused and adds nothing to the index.
            assertEquals(List.of("survival"), index.search("DESERT"));

            // Taken before the two negative-chunk searches below, so those searches count in
            // neither the scan total of 7 nor the single village.
            WorldDiagnostics.DiagnosticReport report = world.getDiagnosticReport();
            assertEquals(7, report.totalScans());
            assertEquals(Map.of("village", 1L), report.structureCounts());
            assertEquals(1, world.detectStructures("village", -5, -3).size(), "villages in negative chunks");
            assertEquals(1, world.detectStructures("temple", -5, -9).size(), "temples in negative chunks");
        } finally {
            core.shutdown();
        }
    }
}
