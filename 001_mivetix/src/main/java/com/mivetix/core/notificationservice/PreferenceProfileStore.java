/*
 * Holds per-user channel switches on top of a fixed default set, in which email, push and in_app
 * are on and sms is off. A user gets a map of their own only when setChannelEnabled or
 * resetToDefaults runs, and that map is seeded from the defaults. Until then every read falls back
 * to the defaults.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceProfileStore {
    private static final Logger log = LoggerFactory.getLogger(PreferenceProfileStore.class);
    private static final Map<String, Boolean> DEFAULT_PREFERENCES = Map.of(
        "email", true,
        "push", true,
        "sms", false,
        "in_app", true
    );
    private final Map<String, Map<String, Boolean>> preferences = new ConcurrentHashMap<>();

    public void setChannelEnabled(String userId, String channel, boolean enabled) {
        if (userId == null || channel == null) {
            log.warn("Cannot set preference with null arguments");
            return;
        }
        // The immutable defaults are copied into a mutable map on the first write, so changing one
        // channel leaves the other three at their default values.
        preferences.computeIfAbsent(userId, k -> new ConcurrentHashMap<>(DEFAULT_PREFERENCES))
            .put(channel, enabled);
        log.info("Set channel {} to {} for user {}", channel, enabled, userId);
    }

    public boolean isChannelEnabled(String userId, String channel) {
        if (userId == null || channel == null) return false;
        Map<String, Boolean> userPrefs = preferences.get(userId);
        if (userPrefs == null) {
            // Channels outside the defaults count as off: isChannelEnabled(u, "fax") is false
            // unless "fax" was set for that user.
            return DEFAULT_PREFERENCES.getOrDefault(channel, false);
        }
        return userPrefs.getOrDefault(channel, DEFAULT_PREFERENCES.getOrDefault(channel, false));
    }

    public Map<String, Boolean> getAllPreferences(String userId) {
        if (userId == null) return Map.of();
        Map<String, Boolean> userPrefs = preferences.get(userId);
        if (userPrefs == null) {
            // Callers get immutable copies and cannot change stored preferences through them.
            return Map.copyOf(DEFAULT_PREFERENCES);
        }
        return Map.copyOf(userPrefs);
    }

    public void resetToDefaults(String userId) {
        if (userId == null) return;
        // Replaces the whole map, which also drops any custom channels, and creates an entry even
        // for a user never seen before.
        preferences.put(userId, new ConcurrentHashMap<>(DEFAULT_PREFERENCES));
        log.info("Reset preferences to defaults for user {}", userId);
    }
}
