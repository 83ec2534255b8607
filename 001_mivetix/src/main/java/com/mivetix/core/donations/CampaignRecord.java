/*
 * A fundraising campaign for a recipient: goal, amount raised, creation instant.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record CampaignRecord(String campaignId, String recipientId, String title, double goalAmount,
                             double raisedAmount, Instant createdAt) {}
