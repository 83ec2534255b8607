package com.mivetix.core.cicd;

/**
 * A build deployed to an environment.
 */
public record DeploymentRecord(String deploymentId, String buildId, String environment, long deployedAt) {}
