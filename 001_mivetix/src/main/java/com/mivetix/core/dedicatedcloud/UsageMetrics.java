/*
 * A tenant's named numeric metrics taken at one timestamp.
 */
package com.mivetix.core.dedicatedcloud;

import java.util.Map;

public record UsageMetrics(String tenantId, Map<String, Double> metrics, long timestamp) {}
