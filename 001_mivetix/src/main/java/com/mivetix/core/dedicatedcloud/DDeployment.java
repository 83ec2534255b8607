/*
 * A service version deployed for a tenant, with status and creation instant.
 */
package com.mivetix.core.dedicatedcloud;

import java.time.Instant;

public record DDeployment(String deploymentId, String tenantId, String serviceName, String version, String status,
                          Instant createdAt) {}
