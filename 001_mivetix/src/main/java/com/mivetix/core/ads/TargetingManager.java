package com.mivetix.core.ads;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audience segments of campaigns and users. A campaign with segments is shown only to users in one
 * of them; a campaign without any is shown to everyone.
 */
public class TargetingManager {

    private final Map<String, Set<String>> campaignSegments = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> userSegments = new ConcurrentHashMap<>();

    public void targetSegment(String campaignId, String segment) {
        campaignSegments.computeIfAbsent(campaignId, k -> ConcurrentHashMap.newKeySet()).add(segment);
    }

    public void addUserSegment(String userId, String segment) {
        userSegments.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(segment);
    }

    public boolean matches(String campaignId, String userId) {
        Set<String> targeted = campaignSegments.getOrDefault(campaignId, Set.of());
        Set<String> segments = userSegments.getOrDefault(userId, Set.of());
        return targeted.isEmpty() || targeted.stream().anyMatch(segments::contains);
    }
}
