/*
 * Creates ad campaigns under random UUID ids, pauses them on request and lists those still active.
 * Campaign records are immutable, so pausing swaps in a new record with active set to false.
 */
package com.mivetix.core.ads;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ad campaigns by generated id. A campaign starts active; a paused one is not shown.
 */
public class CampaignManager {

    private static final Logger log = LoggerFactory.getLogger(CampaignManager.class);

    public record Campaign(String id, String name, boolean active) {}

    private final Map<String, Campaign> campaigns = new ConcurrentHashMap<>();

    public Campaign create(String name) {
        Campaign campaign = new Campaign(UUID.randomUUID().toString(), name, true);
        campaigns.put(campaign.id(), campaign);
        log.info("Ad campaign created: {} ({})", name, campaign.id());
        return campaign;
    }

    public boolean pause(String campaignId) {
        // computeIfPresent replaces the record atomically and yields null for an unknown id, so
        // the result tells whether the campaign existed; pausing an already paused campaign still
        // returns true.
        return campaigns.computeIfPresent(campaignId, (id, c) -> new Campaign(id, c.name(), false)) != null;
    }

    public List<Campaign> listActive() {
        // Returns an unmodifiable snapshot in no set order.
        return campaigns.values().stream().filter(Campaign::active).toList();
    }
}
