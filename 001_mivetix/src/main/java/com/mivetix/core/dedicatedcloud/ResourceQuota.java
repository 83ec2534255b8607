/*
 * A tenant's limit and current use of one resource type.
 */
package com.mivetix.core.dedicatedcloud;

public record ResourceQuota(String tenantId, String resourceType, long limit, long used) {}
