/*
 * Holds advertising campaigns in an in-memory concurrent map keyed by a random UUID and moves them
 * between status strings. Campaign values are replaced, never changed in place: each update or
 * status change stores a new AdCampaign built from the old one. Creation puts a campaign in draft;
 * publish, pause and end set active, paused and ended, and getActiveCampaigns lists those whose
 * status is active.
 */
package com.mivetix.core.advertising;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignService.class);

    private final Map<String, AdCampaign> campaigns = new ConcurrentHashMap<>();

    public AdCampaign create(String name, double budget) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // New campaigns start with zero spend, draft status and empty targeting and schedule
        // strings.
        AdCampaign campaign = new AdCampaign(id, name, budget, 0.0, "draft", "", "", now);
        campaigns.put(id, campaign);
        log.info("Ad campaign created: {}", id);
        return campaign;
    }

    public AdCampaign get(String campaignId) {
        return campaigns.get(campaignId);
    }

    /**
     * Every field except the id is taken from the argument, including status, spend and creation
     * time, so the caller must pass the values to keep. Unknown ids return null and store nothing.
     */
    public AdCampaign update(String campaignId, AdCampaign updated) {
        if (campaigns.containsKey(campaignId)) {
            AdCampaign campaign = new AdCampaign(campaignId, updated.name(), updated.budget(), updated.spent(),
                    updated.status(), updated.targetingJson(), updated.scheduleId(), updated.createdAt());
            campaigns.put(campaignId, campaign);
            log.info("Ad campaign updated: {}", campaignId);
            return campaign;
        }
        return null;
    }

    /**
     * computeIfPresent swaps the stored value atomically and returns null for an unknown id, which
     * is how false is chosen. No check is made on the current status, so any status, ended
     * included, becomes active.
     */
    public boolean publish(String campaignId) {
        AdCampaign c = campaigns.computeIfPresent(campaignId, (k, o) -> new AdCampaign(o.id(), o.name(), o.budget(),
                o.spent(), "active", o.targetingJson(), o.scheduleId(), o.createdAt()));
        if (c == null) return false;
        log.info("Ad campaign published: {}", campaignId);
        return true;
    }

    public boolean pause(String campaignId) {
        AdCampaign c = campaigns.computeIfPresent(campaignId, (k, o) -> new AdCampaign(o.id(), o.name(), o.budget(),
                o.spent(), "paused", o.targetingJson(), o.scheduleId(), o.createdAt()));
        if (c == null) return false;
        log.info("Ad campaign paused: {}", campaignId);
        return true;
    }

    public boolean end(String campaignId) {
        AdCampaign c = campaigns.computeIfPresent(campaignId, (k, o) -> new AdCampaign(o.id(), o.name(), o.budget(),
                o.spent(), "ended", o.targetingJson(), o.scheduleId(), o.createdAt()));
        if (c == null) return false;
        log.info("Ad campaign ended: {}", campaignId);
        return true;
    }

    /**
     * Returns a new list; later changes to the map do not alter it.
     */
    public List<AdCampaign> getActiveCampaigns() {
        return campaigns.values().stream()
                .filter(c -> "active".equals(c.status()))
                .collect(Collectors.toList());
    }

    /**
     * Matching is a case-insensitive substring test on the name; an empty query matches every
     * campaign and a null query throws.
     */
    public List<AdCampaign> search(String query) {
        String q = query.toLowerCase();
        return campaigns.values().stream()
                .filter(c -> c.name().toLowerCase().contains(q))
                .collect(Collectors.toList());
    }
}
