/*
 * Offers one reward per ad id and lets the first user who claims it win; offered rewards and
 * claims live in two separate concurrent maps.
 */
package com.mivetix.core.ads;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewards offered for watching an ad, by ad id. Each reward can be claimed once.
 */
public class RewardManager {

    private static final Logger log = LoggerFactory.getLogger(RewardManager.class);

    private final Map<String, AdReward> rewards = new ConcurrentHashMap<>();
    private final Map<String, String> claimedBy = new ConcurrentHashMap<>();

    public AdReward offerReward(String adId, String type, int amount) {
        AdReward reward = new AdReward(adId, type, amount);
        // Offering again for the same ad replaces the reward but leaves any earlier claim in
        // place, so that ad still cannot be claimed again.
        rewards.put(adId, reward);
        return reward;
    }

    public AdReward getReward(String adId) {
        return rewards.get(adId);
    }

    public boolean claimReward(String userId, String adId) {
        // Fails for an ad with no reward; putIfAbsent records the claimant atomically, so of two
        // concurrent claims exactly one gets true.
        if (!rewards.containsKey(adId) || claimedBy.putIfAbsent(adId, userId) != null) {
            return false;
        }
        log.info("Reward for ad {} claimed by {}", adId, userId);
        return true;
    }
}
