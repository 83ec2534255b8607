/*
 * A campaign's budget, spend, status, targeting, schedule and creation time.
 */
package com.mivetix.core.advertising;

public record AdCampaign(String id, String name, double budget, double spent, String status,
                         String targetingJson, String scheduleId, long createdAt) {}
