package com.mivetix.core.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Frequency caps: the most times a campaign is shown to one user. A campaign without a cap has no
 * limit.
 */
public class FrequencyManager {

    private final Map<String, Integer> caps = new ConcurrentHashMap<>();
    private final Map<String, Integer> views = new ConcurrentHashMap<>();

    public void setCap(String campaignId, int maxViewsPerUser) {
        caps.put(campaignId, maxViewsPerUser);
    }

    public boolean canShow(String userId, String campaignId) {
        Integer cap = caps.get(campaignId);
        return cap == null || views.getOrDefault(userId + "/" + campaignId, 0) < cap;
    }

    public void recordView(String userId, String campaignId) {
        views.merge(userId + "/" + campaignId, 1, Integer::sum);
    }
}
