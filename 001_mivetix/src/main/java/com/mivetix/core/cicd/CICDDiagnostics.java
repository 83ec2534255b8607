/*
 * Counts CI/CD events in atomic counters, logs each one, and assembles the counts into a
 * CICDReport on demand. Triggers are recorded separately from outcomes: totalBuilds counts
 * triggers, while successes and failures are counted when they are reported. The per-branch counts
 * include both outcomes. The getters read the live counters, and buildsByBranch returns a copy.
 */
package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CICDDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(CICDDiagnostics.class);

    private final AtomicLong totalBuilds = new AtomicLong();
    private final AtomicLong successfulBuilds = new AtomicLong();
    private final AtomicLong failedBuilds = new AtomicLong();
    private final AtomicLong totalPromotions = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * Maps branch to its count of finished builds, successful or failed, so 2 successes and 1
     * failure on one branch give 3. A null branch throws NullPointerException from
     * ConcurrentHashMap.
     */
    private final ConcurrentHashMap<String, AtomicLong> buildsByBranch = new ConcurrentHashMap<>();

    public CICDDiagnostics() {
    }

    public void recordBuildTriggered() {
        totalBuilds.incrementAndGet();
        log.info("Build triggered");
    }

    public void recordBuildSuccess(String branch) {
        successfulBuilds.incrementAndGet();
        buildsByBranch.computeIfAbsent(branch, k -> new AtomicLong()).incrementAndGet();
        log.info("Build succeeded on branch {}", branch);
    }

    public void recordBuildFailure(String branch) {
        failedBuilds.incrementAndGet();
        buildsByBranch.computeIfAbsent(branch, k -> new AtomicLong()).incrementAndGet();
        log.warn("Build failed on branch {}", branch);
    }

    public void recordPromotion(String environment) {
        totalPromotions.incrementAndGet();
        log.info("Promotion to {}", environment);
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalBuilds() {
        return totalBuilds.get();
    }

    public long successfulBuilds() {
        return successfulBuilds.get();
    }

    public long failedBuilds() {
        return failedBuilds.get();
    }

    public long totalPromotions() {
        return totalPromotions.get();
    }

    public Map<String, Long> buildsByBranch() {
        // A new map holding the values read at copy time; later recordings do not change it.
        var result = new ConcurrentHashMap<String, Long>();
        buildsByBranch.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    public long errorCount() {
        return errorCount.get();
    }

    public CICDReport generateReport() {
        // Each counter is read separately, so a report taken while builds are being recorded may
        // combine counts from slightly different moments.
        return new CICDReport(
                totalBuilds(),
                successfulBuilds(),
                failedBuilds(),
                totalPromotions(),
                buildsByBranch(),
                errorCount()
        );
    }
}
