/*
 * Runs a registered scenario through the BenchmarkingManager of a booted core and checks how
 * timing results are stored, compared with a baseline and flagged as regressions. The scenario is
 * pause(), which sleeps for pauseMs. The test controls how fast each run is by changing that
 * static field between runs: 2 ms, then 20 ms, then 2 ms again.
 */
package com.mivetix.core.benchmarking;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BenchmarkingManagerTest {

    @TempDir
    Path configDir;

    /**
     * Reset to 2 in the finally block so a failed assertion cannot leave the slow value for later
     * tests.
     */
    private static volatile long pauseMs = 2;

    private static void pause() {
        try {
            Thread.sleep(pauseMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void measuredRunsAreComparedWithTheBaselineAndRegressionsFound() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            BenchmarkingManager benchmarks = core.services().require(BenchmarkingManager.class);
            // A scenario name that was never registered is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> benchmarks.runBenchmark("chunks", "linux", "1.0"));
            benchmarks.registerScenario("chunks", BenchmarkingManagerTest::pause);

            BenchmarkResult fast = benchmarks.runBenchmark("chunks", "linux", "1.0");
            assertTrue(fast.meanMs() >= 2.0 && fast.p50Ms() <= fast.p99Ms(), fast.toString());
            assertEquals("linux", fast.platform());
            // runsPerSecond is derived from the mean; for example, a 2.5 ms mean gives 400 runs
            // per second.
            assertEquals(1000.0 / fast.meanMs(), fast.runsPerSecond(), 1e-9);
            // The first run is compared with itself as baseline, so it is stable.
            assertEquals("stable", benchmarks.compareBaseline("chunks", fast.resultId()).status());
            assertFalse(benchmarks.getRegressionStatus("chunks").regressed());

            pauseMs = 20;
            BenchmarkResult slow = benchmarks.runBenchmark("chunks", "linux", "1.1");
            assertTrue(slow.meanMs() >= 20.0);
            ComparisonResult comparison = benchmarks.compareBaseline("chunks", fast.resultId());
            assertEquals("regressed", comparison.status());
            assertEquals(fast.resultId(), comparison.baselineId());
            RegressionResult regression = benchmarks.getRegressionStatus("chunks");
            assertTrue(regression.regressed());
            // A run of at least 20 ms after one of about 2 ms is many times slower, well past the
            // ten percent threshold, so it is rated "major".
            assertEquals("major", regression.severity());
            // Results come back newest first.
            assertEquals(List.of(slow, fast), benchmarks.getResults("chunks", 5));
            // A scenario with no results compares as "no_data".
            assertEquals("no_data", benchmarks.compareBaseline("render", "b1").status());

            pauseMs = 2;
            benchmarks.runBenchmark("chunks", "linux", "1.2");
            assertFalse(benchmarks.getRegressionStatus("chunks").regressed(), "the latest run recovered");
            comparison = benchmarks.compareBaseline("chunks", slow.resultId());
            // Measured against the slow run as baseline, the third, fast run counts as improved.
            assertEquals("improved", comparison.status());
            assertEquals(slow.resultId(), comparison.baselineId());
        } finally {
            pauseMs = 2;
            core.shutdown();
        }
    }
}
