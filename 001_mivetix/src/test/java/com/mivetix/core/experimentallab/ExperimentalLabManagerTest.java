/*
 * Runs an experiment through feature flags, rollout percentage, benchmarks and feedback, checking
 * the capping and averaging done by each collector. The second test expects an experiment with no
 * runs to give null metrics and an average rating of 0.0.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ExperimentalLabManagerTest {

    @TempDir
    Path configDir;

    @Test
    void labRunsAnExperimentAndAveragesItsMetrics() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ExperimentalLabManager lab = core.services().require(ExperimentalLabManager.class);
            Experiment experiment = lab.createExperiment("Vulkan path", "alice", "New renderer");
            lab.setFeatureFlag(experiment.id(), "vulkan", true);
            // 150 is accepted but stored as 100, so rollout is capped at 100. An unknown
            // experiment id returns false.
            assertTrue(lab.updateRolloutPercentage(experiment.id(), 150));
            assertFalse(lab.updateRolloutPercentage("missing", 50));
            assertEquals(100, lab.getFeatureFlagService().getRolloutPercentage(experiment.id()));
            assertEquals(Map.of("vulkan", true), lab.getFeatureFlagService().getAllFlags(experiment.id()));

            lab.recordBenchmark(experiment.id(), 60, 40, 70, 2048);
            // Averages are per field: fps (60 + 30) / 2 = 45 and ram (2048 + 1024) / 2 = 1536. The
            // latest run is the second, whose fps is 30.
            lab.recordBenchmark(experiment.id(), 30, 60, 50, 1024);
            BenchmarkRun average = lab.getMetricsCollector().getAverageBenchmarks(experiment.id());
            assertEquals(45.0, average.fps());
            assertEquals(1536.0, average.ram());
            assertEquals(30.0, lab.getMetricsCollector().getLatestMetrics(experiment.id()).fps());

            // A rating of 9 comes back as 5, so ratings are capped at 5. Averaging 5 and 4 then
            // gives 4.5.
            assertEquals(5, lab.recordFeedback(experiment.id(), "bob", 9, "smooth").rating());
            lab.recordFeedback(experiment.id(), "carol", 4, "ok");
            assertEquals(4.5, lab.getFeedbackCollector().getAverageRating(experiment.id()));
            // The report holds one experiment, two benchmarks, two feedback entries and no errors,
            // and the map repeats the same counts.
            assertEquals(new LabReport(1, 2, 2, 0, Map.of("experiments", 1L, "benchmarks", 2L, "feedback", 2L,
                    "errors", 0L)), lab.getDiagnostics().generateReport());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void metricsOfAnExperimentWithoutRunsAreAbsent() {
        MetricsCollector metrics = new MetricsCollector();
        assertNull(metrics.getAverageBenchmarks("none"));
        assertNull(metrics.getLatestMetrics("none"));
        assertEquals(0.0, new FeedbackCollector().getAverageRating("none"));
    }
}
