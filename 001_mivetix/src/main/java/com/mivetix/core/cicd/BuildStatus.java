package com.mivetix.core.cicd;

/**
 * Where a build stands: its status, the pipeline stage it reached and the one that failed, if any.
 */
public record BuildStatus(String buildId, String status, String currentStage, String failedStage,
                          String errorMessage, long durationMs) {}
