/*
 * Keeps string preferences per user in a two-level concurrent map from user id to a map of key to
 * value. Setting a preference creates the user's inner map when needed. Removing the last key
 * leaves an empty inner map behind, while clearPreferences drops the user's whole map.
 */
package com.mivetix.core.userservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PreferenceStore {

    private static final Logger log = LoggerFactory.getLogger(PreferenceStore.class);

    private final ConcurrentMap<String, ConcurrentMap<String, String>> preferences = new ConcurrentHashMap<>();

    public void setPreference(String userId, String key, String value) {
        if (userId == null || key == null) {
            return;
        }

        // ConcurrentHashMap does not accept null values, so passing a null value throws
        // NullPointerException here.
        preferences.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(key, value);
        log.info("Preference set for {}: {}={}", userId, key, value);
    }

    public String getPreference(String userId, String key) {
        if (userId == null || key == null) {
            return null;
        }
        Map<String, String> userPrefs = preferences.get(userId);
        return userPrefs != null ? userPrefs.get(key) : null;
    }

    public Map<String, String> getAllPreferences(String userId) {
        if (userId == null) {
            return Collections.emptyMap();
        }
        Map<String, String> userPrefs = preferences.get(userId);
        // The view is read-only but live, so later changes to this user's map show through it.
        return userPrefs != null ? Collections.unmodifiableMap(userPrefs) : Collections.emptyMap();
    }

    public void removePreference(String userId, String key) {
        if (userId == null || key == null) {
            return;
        }

        Map<String, String> userPrefs = preferences.get(userId);
        if (userPrefs != null) {
            // Removing a key that is not present does nothing, but the line below still logs.
            userPrefs.remove(key);
            log.info("Preference removed for {}: {}", userId, key);
        }
    }

    public void clearPreferences(String userId) {
        if (userId == null) {
            return;
        }
        preferences.remove(userId);
        // Logs even when the user had no preferences.
        log.info("Preferences cleared for {}", userId);
    }

    public boolean hasPreference(String userId, String key) {
        if (userId == null || key == null) {
            return false;
        }
        Map<String, String> userPrefs = preferences.get(userId);
        return userPrefs != null && userPrefs.containsKey(key);
    }
}
