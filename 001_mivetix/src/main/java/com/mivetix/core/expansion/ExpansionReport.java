package com.mivetix.core.expansion;

/**
 * The expansion counters at one moment.
 */
public record ExpansionReport(long totalExtensionPoints, long totalNamespaces, long totalValidations,
                              long errorCount) {}
