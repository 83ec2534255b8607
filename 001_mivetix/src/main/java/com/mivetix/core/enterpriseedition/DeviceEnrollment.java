/*
 * A device enrolled in an organization, with name, status and enrollment instant.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;

public record DeviceEnrollment(String deviceId, String organizationId, String deviceName, String status,
                               Instant enrolledAt) {}
