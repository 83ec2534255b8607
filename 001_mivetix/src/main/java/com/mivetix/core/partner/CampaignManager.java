/*
 * Stores partner campaigns in memory under generated ids and answers lookups by id, by partner and
 * by status. A change replaces the whole record instead of editing it. No method here changes
 * status, so every campaign created here stays active.
 */
package com.mivetix.core.partner;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CampaignManager {
    private static final Logger log = LoggerFactory.getLogger(CampaignManager.class);
    private final Map<String, CampaignRecord> campaigns = new ConcurrentHashMap<>();

    public CampaignRecord create(String partnerId, String name, double budget) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // New campaigns start with nothing spent and status active. partnerId and budget are taken
        // as given here; the partner check happens in PartnerProgramManager.
        CampaignRecord record = new CampaignRecord(id, partnerId, name, budget, 0.0, "active", now);
        campaigns.put(id, record);
        log.info("Campaign created: {} for partner {}", id, partnerId);
        return record;
    }

    public CampaignRecord get(String campaignId) {
        return campaigns.get(campaignId);
    }

    public CampaignRecord updateBudget(String campaignId, double newBudget) {
        CampaignRecord c = campaigns.get(campaignId);
        if (c == null) return null;
        // Only the budget changes; spent, status and creation time carry over. An unknown id
        // returns null and stores nothing.
        CampaignRecord updated = new CampaignRecord(c.id(), c.partnerId(), c.name(),
                newBudget, c.spent(), c.status(), c.createdAt());
        campaigns.put(campaignId, updated);
        log.info("Campaign budget updated: {} -> {}", campaignId, newBudget);
        return updated;
    }

    public List<CampaignRecord> getPartnerCampaigns(String partnerId) {
        // This is a full scan of all campaigns, in no set order, and the result is a fresh list.
        return campaigns.values().stream()
                .filter(c -> c.partnerId().equals(partnerId))
                .collect(Collectors.toList());
    }

    public List<CampaignRecord> getActiveCampaigns() {
        return campaigns.values().stream()
                .filter(c -> c.status().equals("active"))
                .collect(Collectors.toList());
    }
}
