/*
 * A metric value outside its min–max range, with severity and detection time.
 */
package com.mivetix.core.analyticsservice;

public record AnomalyReport(String metricName, double value, double min, double max, String severity,
                            long detectedAt) {}
