/*
 * Value holding partner details, tier, approval flag and approval time.
 */
package com.mivetix.core.partner;

public record PartnerRecord(String id, String name, String email, String company, String tier,
                            boolean approved, long approvedAt) {}
