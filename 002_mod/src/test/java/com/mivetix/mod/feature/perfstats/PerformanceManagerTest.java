/*
 * Checks PerformanceManager's switches against a PerformanceModule loaded into a freshly booted
 * core. Before the module is loaded, culling reads off and memory usage reads N/A. After loading
 * and enabling it, each switch changes one part of the module. Culling changes show up only after
 * module.tick().
 */
package com.mivetix.mod.feature.perfstats;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.performance.PerformanceModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerformanceManagerTest {

    @TempDir
    Path dir;

    @Test
    void theSwitchesTurnTheLoadedModulesOptimizationsOffAndBack() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            // No performance module is loaded yet, so the switches report off and memory usage is
            // N/A.
            assertFalse(PerformanceManager.isEntityCullingEnabled());
            assertEquals("N/A", PerformanceManager.getMemoryUsage());
            PerformanceModule module = new PerformanceModule();
            core.services().require(ModuleLoader.class).load(module);
            core.moduleManager().get("hero:performance").orElseThrow().enable();

            PerformanceManager.setParticleReduction(true);
            // Turning particle reduction off sets the level to 0, and turning it back on restores
            // the same level captured here.
            int level = module.getParticleReducer().getReductionLevel();
            assertTrue(level > 0);
            PerformanceManager.setParticleReduction(false);
            assertEquals(0, module.getParticleReducer().getReductionLevel());
            assertFalse(PerformanceManager.isParticleReductionEnabled());
            PerformanceManager.setParticleReduction(true);
            assertEquals(level, module.getParticleReducer().getReductionLevel());

            assertTrue(PerformanceManager.isEntityCullingEnabled());
            // The culling switch takes effect on the next tick: off sets the max distance to
            // 1024.0, and on puts back the active profile's culling range.
            PerformanceManager.setEntityCulling(false);
            module.tick();
            assertFalse(PerformanceManager.isEntityCullingEnabled());
            assertEquals(1024.0, module.getEntityCuller().getMaxDistance());
            PerformanceManager.setEntityCulling(true);
            module.tick();
            assertEquals(module.getActiveProfile().entityCullingRange(), module.getEntityCuller().getMaxDistance());

            // Turning the FPS optimizer off disables adaptive chunks, and memory usage becomes a
            // string ending in a percentage in brackets.
            PerformanceManager.setFpsOptimizer(false);
            assertFalse(module.isAdaptiveChunksEnabled());
            assertTrue(PerformanceManager.getMemoryUsage().endsWith("%)"));
        } finally {
            core.shutdown();
        }
    }
}
