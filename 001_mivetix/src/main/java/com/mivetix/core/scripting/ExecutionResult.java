package com.mivetix.core.scripting;

/**
 * The outcome of one script run: its output on success, the error message on failure.
 */
public record ExecutionResult(boolean success, String scriptId, Object output, long durationMs, String error) {}
