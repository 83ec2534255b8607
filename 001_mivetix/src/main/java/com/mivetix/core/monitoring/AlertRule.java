/*
 * Value tying a metric id to an operator, threshold, severity and cooldown.
 */
package com.mivetix.core.monitoring;

public record AlertRule(String ruleId, String metricId, String operator, double threshold, String severity,
                        long cooldownMs) {}
