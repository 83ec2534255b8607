/*
 * A deployment's status as of updatedAt, with a message.
 */
package com.mivetix.core.dedicatedcloud;

import java.time.Instant;

public record DeploymentStatus(String deploymentId, String status, Instant updatedAt, String message) {}
