/*
 * Counts lab activity with four atomic counters that only go up and have no reset. Callers
 * increment them through the record methods, and generateReport packs the current values into a
 * LabReport, both as fields and as a map.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class LabDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(LabDiagnostics.class);
    private final AtomicLong experimentCount = new AtomicLong();
    private final AtomicLong benchmarkCount = new AtomicLong();
    private final AtomicLong feedbackCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordExperimentCreated() { experimentCount.incrementAndGet(); }
    public void recordBenchmark() { benchmarkCount.incrementAndGet(); }
    public void recordFeedback() { feedbackCount.incrementAndGet(); }
    /**
     * Error recording is the only one that also logs a warning.
     */
    public void recordError() { errorCount.incrementAndGet(); log.warn("Lab error recorded"); }

    public long totalExperiments() { return experimentCount.get(); }
    public long totalBenchmarks() { return benchmarkCount.get(); }
    public long totalFeedback() { return feedbackCount.get(); }
    public long errorCount() { return errorCount.get(); }

    public LabReport generateReport() {
        // The map keys are fixed strings, and Map.copyOf makes the report's map unmodifiable. Each
        // counter is read on its own, so under concurrent updates the fields and the map may
        // differ by a few counts.
        var summary = new HashMap<String, Long>();
        summary.put("experiments", experimentCount.get());
        summary.put("benchmarks", benchmarkCount.get());
        summary.put("feedback", feedbackCount.get());
        summary.put("errors", errorCount.get());
        return new LabReport(experimentCount.get(), benchmarkCount.get(),
            feedbackCount.get(), errorCount.get(), Map.copyOf(summary));
    }
}
