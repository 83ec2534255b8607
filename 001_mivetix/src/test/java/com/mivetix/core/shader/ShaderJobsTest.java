/*
 * Boots the core and exercises its shader services: profiles and active shaders, previews, version
 * compatibility overrides, frame-time benchmarks fed by the render pipeline, and diagnostic
 * counters. The benchmark counts the frames the pipeline's beginFrame and endFrame calls produce
 * between start and stop. A second test builds a profiler and a compatibility manager directly to
 * cover the empty and negative cases.
 */
package com.mivetix.core.shader;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.render.pipeline.RenderPipelineImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ShaderJobsTest {

    @TempDir
    Path dir;

    @Test
    void profilesPreviewCompatibilityCostAndDiagnostics() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var services = core.services();
            ShaderProfileManager profiles = services.require(ShaderProfileManager.class);
            ShaderProfile fancy = profiles.createProfile("Fancy");
            profiles.applyProfile(fancy.id(), "bsl");
            assertEquals("bsl", profiles.getProfile(fancy.id()).shaderId());
            // Activating a second shader after deactivating the first leaves only the second one
            // active.
            profiles.activate("bsl");
            profiles.deactivate("bsl");
            profiles.activate("sildurs");
            assertFalse(profiles.isActive("bsl"));
            assertTrue(profiles.isActive("sildurs"));

            ShaderPreviewManager preview = services.require(ShaderPreviewManager.class);
            preview.startPreview("bsl");
            assertEquals(java.util.Set.of("bsl"), preview.activePreviews());
            preview.stopPreview("bsl");
            assertFalse(preview.isPreviewing("bsl"));

            CompatibilityManager compat = services.require(CompatibilityManager.class);
            compat.addCompatibilityOverride("bsl", "1.20.1", true);
            assertTrue(compat.validate("bsl", "1.20.1").compatible());
            // With no override for a version, validate reports it as unsupported with this issue
            // text.
            assertEquals(List.of("Unsupported Minecraft version: 1.19"), compat.validate("bsl", "1.19").issues());

            PerformanceProfiler cost = services.require(PerformanceProfiler.class);
            RenderPipelineImpl pipeline = services.require(RenderPipelineImpl.class);
            cost.startBenchmark("bsl");
            // Three frames of at least 2 ms each; 2 ms is 500 fps, which bounds the average
            // checked below.
            for (int i = 0; i < 3; i++) {
                pipeline.beginFrame(0.016f);
                Thread.sleep(2);
                pipeline.endFrame();
            }
            BenchmarkResult bsl = cost.stopBenchmark("bsl");
            assertEquals(3, bsl.frameCount());
            assertTrue(bsl.avgFps() > 0 && bsl.avgFps() < 500, "frames of 2 ms or more: " + bsl.avgFps());
            assertTrue(bsl.minFps() <= bsl.avgFps() && bsl.avgFps() <= bsl.maxFps());
            cost.startBenchmark("sildurs");
            // Stopping with no frames in between gives zero frames, and compareBenchmarks reports
            // 0.0 fps for it next to the other average.
            BenchmarkResult idle = cost.stopBenchmark("sildurs");
            assertEquals(0, idle.frameCount());
            assertEquals(Map.of("bsl", bsl.avgFps(), "sildurs", 0.0), cost.compareBenchmarks("bsl", "sildurs"));

            ShaderDiagnostics diagnostics = services.require(ShaderDiagnostics.class);
            diagnostics.recordRegistration();
            diagnostics.recordActivation();
            diagnostics.recordActivationByType("fragment");
            diagnostics.recordError("loader", "missing uniform");
            // The report is expected to hold the counts recorded just above, with the fragment
            // type counted once.
            assertEquals(new ShaderReport(1, 1, 0, 1, Map.of("fragment", 1L)), diagnostics.generateReport());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void stopWithoutStartAndNegativeOverrideGiveNoRates() {
        // Clearing results between start and stop leaves a result with zero frames and zero rates.
        PerformanceProfiler cost = new PerformanceProfiler(new com.mivetix.render.profiler.PerformanceProfiler());
        cost.startBenchmark("a");
        cost.clearResults("a");
        assertEquals(new BenchmarkResult("a", 0, 0, 0, 0, 0), cost.stopBenchmark("a"));

        CompatibilityManager compat = new CompatibilityManager();
        // A false override marks the version incompatible without adding any issue text, and
        // leaves no versions listed as compatible.
        compat.addCompatibilityOverride("a", "1.21", false);
        CompatibilityResult result = compat.validate("a", "1.21");
        assertFalse(result.compatible());
        assertTrue(result.issues().isEmpty());
        assertEquals(List.of(), compat.getCompatibleMCVersions("a"));
    }
}
