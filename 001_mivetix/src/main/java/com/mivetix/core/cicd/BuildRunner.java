/*
 * Records log lines per build and returns canned results for the build, test, analysis and package
 * steps, in whatever order the caller invokes them. Log entries are kept per build id in a
 * concurrent queue, timestamped and in call order, and getBuildLog returns a snapshot of them. The
 * test counters belong to the whole runner, not to any one build, so every runTests call adds to
 * the same totals.
 */
package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the build machines that would clone, compile, test and analyse a branch, which the
 * client does not reach: it logs each step and reports success, a passed test run per call and a
 * fixed analysis report.
 */
public class BuildRunner {

    private static final Logger log = LoggerFactory.getLogger(BuildRunner.class);

    /**
     * A build's queue is created on its first log entry.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> buildLogs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> buildResults = new ConcurrentHashMap<>();
    private final AtomicInteger testTotal = new AtomicInteger(0);
    private final AtomicInteger testPassed = new AtomicInteger(0);
    private final AtomicInteger testFailed = new AtomicInteger(0);
    private final AtomicInteger testSkipped = new AtomicInteger(0);

    public BuildRunner() {
    }

    public boolean runBuild(String buildId, String sourceUrl) {
        log.info("Running build {} from {}", buildId, sourceUrl);
        addLog(buildId, "Cloning from " + sourceUrl);
        addLog(buildId, "Compiling source code");
        addLog(buildId, "Build completed");
        buildResults.put(buildId, true);
        return true;
    }

    public TestResults runTests(String buildId) {
        log.info("Running tests for build {}", buildId);
        addLog(buildId, "Executing test suite");
        // The counters are shared across builds, so the third runTests call on any builds reports
        // 3 total and 3 passed. failed and skipped are only read here, so they stay 0.
        int total = testTotal.incrementAndGet();
        int passed = testPassed.incrementAndGet();
        int failed = testFailed.get();
        int skipped = testSkipped.get();
        addLog(buildId, "Tests: " + total + " total, " + passed + " passed, " + failed + " failed, " + skipped + " skipped");
        // The duration is a fixed 1500 ms, whatever the build.
        return new TestResults(total, passed, failed, skipped, 1500L);
    }

    public AnalysisReport runStaticAnalysis(String buildId) {
        log.info("Running static analysis for build {}", buildId);
        addLog(buildId, "Running static analysis");
        addLog(buildId, "Analysis complete");
        // The same fixed figures are returned for every build id.
        return new AnalysisReport(5, 0, 1, 4, "Found 5 issues, 1 critical");
    }

    public boolean packageArtifact(String buildId) {
        log.info("Packaging artifact for build {}", buildId);
        addLog(buildId, "Packaging artifact");
        addLog(buildId, "Artifact packaged successfully");
        return true;
    }

    public List<String> getBuildLog(String buildId) {
        ConcurrentLinkedQueue<String> entries = buildLogs.get(buildId);
        // An unknown build id gives an empty list; otherwise the result is an immutable copy that
        // does not see later entries.
        return entries == null ? List.of() : List.copyOf(entries);
    }

    private void addLog(String buildId, String entry) {
        buildLogs.computeIfAbsent(buildId, k -> new ConcurrentLinkedQueue<>())
                .add("[" + Instant.now() + "] " + entry);
    }
}
