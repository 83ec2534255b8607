package com.mivetix.core.cicd;

/**
 * One build of a branch at a commit; completedAt is null until the build ends.
 */
public record BuildRecord(String buildId, String branch, String commitHash, String status, long triggeredAt,
                          Long completedAt) {}
