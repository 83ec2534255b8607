package com.mivetix.core.cicd;

/**
 * The issues static analysis found in a build, by kind, with a summary line.
 */
public record AnalysisReport(int totalIssues, int errors, int criticalIssues, int warnings, String summary) {}
