/*
 * Holds on/off flags per experiment in one concurrent map whose key joins the experiment id and
 * the flag key with a colon. Each flag also carries a rollout percentage, and a state is replaced
 * rather than changed in place. Rollout is applied only to flags that already exist, so setFlag
 * must come first for a percentage to stick.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagService {

    private static final Logger log = LoggerFactory.getLogger(FeatureFlagService.class);
    // Keyed by "experimentId:flagKey"
    private final Map<String, FeatureFlagState> flags = new ConcurrentHashMap<>();

    public void setFlag(String experimentId, String flagKey, boolean enabled) {
        var current = flags.get(experimentId + ":" + flagKey);
        // A flag set for the first time gets 100; an existing flag keeps its percentage, so 40
        // stays 40 when the flag is toggled.
        var rollout = current != null ? current.rolloutPercentage() : 100;
        var state = new FeatureFlagState(experimentId, flagKey, enabled, rollout);
        flags.put(experimentId + ":" + flagKey, state);
        log.info("Feature flag {} for experiment {} set to {}", flagKey, experimentId, enabled);
    }

    public boolean getFlag(String experimentId, String flagKey) {
        var state = flags.get(experimentId + ":" + flagKey);
        return state != null && state.enabled();
    }

    public void setRolloutPercentage(String experimentId, int percentage) {
        // Clamped to 0..100: 150 becomes 100, and -5 becomes 0.
        var clamped = Math.max(0, Math.min(100, percentage));
        for (var entry : flags.entrySet()) {
            // Matching on the prefix "id:" keeps id "exp1" from matching the flags of "exp10".
            if (entry.getKey().startsWith(experimentId + ":")) {
                var old = entry.getValue();
                var updated = new FeatureFlagState(old.experimentId(), old.flagKey(),
                    old.enabled(), clamped);
                flags.put(entry.getKey(), updated);
            }
        }
        log.info("Rollout percentage set to {} for experiment {}", clamped, experimentId);
    }

    public int getRolloutPercentage(String experimentId) {
        // Returns the percentage of whichever matching flag the map yields first, or 0 when the
        // experiment has no flags.
        return flags.values().stream()
            .filter(f -> f.experimentId().equals(experimentId))
            .findFirst()
            .map(FeatureFlagState::rolloutPercentage)
            .orElse(0);
    }

    public boolean isEnabledForUser(String experimentId, String userId) {
        // Looks up the flag whose key equals the user id under this experiment; an absent flag
        // means false.
        var state = flags.get(experimentId + ":" + userId);
        if (state == null) return false;
        return state.enabled();
    }

    public Map<String, Boolean> getAllFlags(String experimentId) {
        var result = new ConcurrentHashMap<String, Boolean>();
        for (var entry : flags.entrySet()) {
            if (entry.getValue().experimentId().equals(experimentId)) {
                result.put(entry.getValue().flagKey(), entry.getValue().enabled());
            }
        }
        return Map.copyOf(result);
    }
}
