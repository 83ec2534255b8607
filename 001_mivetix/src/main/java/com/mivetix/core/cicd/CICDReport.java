package com.mivetix.core.cicd;

import java.util.Map;

/**
 * The CI/CD counters, with the builds finished per branch.
 */
public record CICDReport(long totalBuilds, long successfulBuilds, long failedBuilds, long totalPromotions,
                         Map<String, Long> buildsByBranch, long errorCount) {}
