package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feature flag management with user-aware checks.
 */
public class FeatureFlagSystem {

    private static final Logger log = LoggerFactory.getLogger(FeatureFlagSystem.class);

    /**
     * A flag that was never set reads as false.
     */
    private final Map<String, Boolean> flags = new ConcurrentHashMap<>();
    /**
     * Keyed by flag, then user. Only true is ever stored, so a user entry can switch a flag on for
     * that user but never off.
     */
    private final Map<String, Map<String, Boolean>> userFlags = new ConcurrentHashMap<>();

    /**
     * Checks if a flag is enabled globally. Returns false if flag is missing.
     */
    public boolean isEnabled(String flag) {
        if (flag == null) {
            return false;
        }
        // The null guard matters: ConcurrentHashMap.getOrDefault(null, ...) throws.
        return flags.getOrDefault(flag, false);
    }

    /**
     * Sets a flag state globally.
     */
    public void setFlag(String flag, boolean enabled) {
        if (flag == null) {
            log.warn("setFlag called with null flag");
            return;
        }
        flags.put(flag, enabled);
        log.info("Flag {} set to {}", flag, enabled);
    }

    /**
     * Enables a flag for a specific user (overrides global default).
     */
    public void enableForUser(String flag, String userId) {
        if (flag == null || userId == null) {
            log.warn("enableForUser called with null arguments");
            return;
        }
        userFlags.computeIfAbsent(flag, k -> new ConcurrentHashMap<>()).put(userId, true);
        log.info("Flag {} enabled for user {}", flag, userId);
    }

    /**
     * Checks if a flag is enabled for a user. Falls back to global setting if no user override.
     */
    public boolean isEnabledForUser(String flag, String userId) {
        if (flag == null || userId == null) {
            return false;
        }
        Map<String, Boolean> users = userFlags.get(flag);
        if (users != null && users.containsKey(userId)) {
            // A user entry beats the global value, so the flag is on for that user even when the
            // global flag is false.
            return users.get(userId);
        }
        return flags.getOrDefault(flag, false);
    }

    /**
     * Returns all flags as a map of flag name to enabled state.
     */
    public Map<String, Boolean> getAllFlags() {
        // Only global flags are returned. Per-user entries are left out.
        return new ConcurrentHashMap<>(flags);
    }

    /**
     * Resets all flags (both global and user-specific).
     */
    public void reset() {
        flags.clear();
        userFlags.clear();
        log.info("All flags reset");
    }

    /**
     * Returns the number of registered global flags.
     */
    public int flagCount() {
        // Counts global flags only. Flags set only per user are not included.
        return flags.size();
    }
}
