/*
 * A named policy of an organization, its rules text and active flag.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;

public record PolicyRecord(String policyId, String organizationId, String name, String rules, Instant createdAt,
                           boolean active) {}
