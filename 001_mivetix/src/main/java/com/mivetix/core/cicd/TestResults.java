package com.mivetix.core.cicd;

/**
 * The tests run for a build, by outcome.
 */
public record TestResults(int total, int passed, int failed, int skipped, long durationMs) {}
