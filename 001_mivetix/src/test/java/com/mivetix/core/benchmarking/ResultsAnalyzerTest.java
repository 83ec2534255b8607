/*
 * Checks the ResultsAnalyzer and BaselineComparer directly on hand-made results, whose four timing
 * fields all equal one mean so that only the mean decides.
 */
package com.mivetix.core.benchmarking;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ResultsAnalyzerTest {

    private static BenchmarkResult run(String id, double meanMs) {
        return new BenchmarkResult(id, "s", "p", "v", meanMs, meanMs, meanMs, meanMs, 0, 0, 0, 0);
    }

    @Test
    void regressionsAreRunsMoreThanTenPercentSlowerThanTheRunBefore() {
        // Each run is compared with the one just before it. 110 against 100 is exactly ten percent
        // and is not flagged. 130 against 110 is about 18.2 percent and minor. 100 against 130 is
        // faster. 130 against 100 is 30 percent and major.
        List<RegressionResult> found = new ResultsAnalyzer().detectRegressions(
                List.of(run("a", 100), run("b", 110), run("c", 130), run("d", 100), run("e", 130)));
        assertEquals(List.of(new RegressionResult("s", 110, 130, 100.0 * 20 / 110, "minor", true),
                new RegressionResult("s", 100, 130, 30.0, "major", true)), found);
    }

    @Test
    void comparisonsAgainstTheBaselineTellImprovedStableAndRegressed() {
        BaselineComparer comparer = new BaselineComparer();
        // The first comparison only stores its run as baseline, and later runs are compared with
        // "a". 89 is 11 percent faster and improved, 110 is exactly ten percent slower and still
        // stable, and 111 is 11 percent slower and regressed.
        assertEquals("baseline_set", comparer.compare("s", run("a", 100)).status());
        assertEquals("improved", comparer.compare("s", run("b", 89)).status());
        assertEquals("stable", comparer.compare("s", run("c", 110)).status());
        ComparisonResult regressed = comparer.compare("s", run("d", 111));
        assertEquals("regressed", regressed.status());
        assertEquals("a", regressed.baselineId());
        assertEquals(11.0, regressed.deltaPercent(), 1e-9);
    }
}
