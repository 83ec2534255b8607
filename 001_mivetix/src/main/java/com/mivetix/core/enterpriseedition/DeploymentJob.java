/*
 * A job rolling one package out to listed devices of an organization, with status.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;
import java.util.List;

public record DeploymentJob(String jobId, String organizationId, String packageId, List<String> deviceIds,
                            String status, Instant createdAt) {}
