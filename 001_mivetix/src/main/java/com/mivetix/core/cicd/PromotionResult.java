package com.mivetix.core.cicd;

/**
 * The outcome of promoting a build to an environment.
 */
public record PromotionResult(String buildId, String environment, boolean success, String message) {}
