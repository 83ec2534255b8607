package com.mivetix.core.cicd;

/**
 * The outcome of a pipeline run: the last stage run and whether every stage passed.
 */
public record StageResult(String stage, boolean success, String message) {}
