package com.mivetix.core.benchmarking;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds regressions in a scenario's results, taken in run order.
 */
public class ResultsAnalyzer {

    /**
     * Each result is compared with the one run before it. A mean time more than 10% above the
     * previous one is a regression, "minor" up to 25% and "major" beyond.
     */
    public List<RegressionResult> detectRegressions(List<BenchmarkResult> results) {
        List<RegressionResult> regressions = new ArrayList<>();
        for (int i = 1; i < results.size(); i++) {
            double before = results.get(i - 1).meanMs();
            double after = results.get(i).meanMs();
            double deltaPercent = before > 0 ? (after - before) * 100.0 / before : 0.0;
            if (deltaPercent > 10.0) {
                regressions.add(new RegressionResult(results.get(i).scenario(), before, after, deltaPercent,
                        deltaPercent > 25.0 ? "major" : "minor", true));
            }
        }
        return regressions;
    }
}
