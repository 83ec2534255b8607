/*
 * An organization with its admin, creation instant and member count.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;

public record OrganizationRecord(String organizationId, String name, String adminId, Instant createdAt,
                                 int memberCount) {}
