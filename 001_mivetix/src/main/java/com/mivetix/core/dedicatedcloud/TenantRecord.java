/*
 * A tenant with its name, admin email, tier, creation instant and active flag.
 */
package com.mivetix.core.dedicatedcloud;

import java.time.Instant;

public record TenantRecord(String tenantId, String name, String adminEmail, String tier, Instant createdAt,
                           boolean active) {}
