package com.mivetix.core.accounts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each hero's preferences as key-value pairs, in memory. Setting a key again replaces its
 * value.
 */
public class PreferenceManager {

    private final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();

    public void setPreference(String heroId, String key, String value) {
        preferences.computeIfAbsent(heroId, k -> new ConcurrentHashMap<>()).put(key, value);
    }
}
