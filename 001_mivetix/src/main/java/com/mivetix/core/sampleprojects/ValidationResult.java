package com.mivetix.core.sampleprojects;

import java.util.List;

/**
 * One build check of a sample project against an SDK version; timestamp is epoch milliseconds.
 */
public record ValidationResult(String projectId, boolean passed, String sdkVersion, List<String> errors,
                               long timestamp) {}
