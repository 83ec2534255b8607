/*
 * Value holding a partner campaign's name, budget, amount spent and status.
 */
package com.mivetix.core.partner;

public record CampaignRecord(String id, String partnerId, String name, double budget, double spent,
                             String status, long createdAt) {}
