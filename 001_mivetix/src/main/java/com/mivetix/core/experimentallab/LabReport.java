/*
 * Experiment, benchmark, feedback and error totals plus a named summary of counts.
 */
package com.mivetix.core.experimentallab;

import java.util.Map;

public record LabReport(long totalExperiments, long totalBenchmarks, long totalFeedback, long errorCount,
                        Map<String, Long> summary) {}
