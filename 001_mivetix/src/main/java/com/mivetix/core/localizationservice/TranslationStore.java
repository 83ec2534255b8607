/*
 * Keeps translations as a two-level map from locale to key to value, and creates a locale's inner
 * map on its first add. Lookups give null or an empty map for an unknown locale, search scans
 * every pair, and counting adds up the inner maps.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TranslationStore {
    private static final Logger log = LoggerFactory.getLogger(TranslationStore.class);
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> store = new ConcurrentHashMap<>();

    public boolean addTranslation(String locale, String key, String value) {
        // computeIfAbsent creates the inner map at most once per locale, even under concurrent
        // adds; put then replaces any value already held for the key.
        store.computeIfAbsent(locale, k -> new ConcurrentHashMap<>()).put(key, value);
        log.info("Translation added: {}[{}] = {}", locale, key, value);
        // The result is true even when an existing value was overwritten, so callers cannot tell a
        // new key from a replacement.
        return true;
    }

    public String getTranslation(String locale, String key) {
        ConcurrentHashMap<String, String> localeMap = store.get(locale);
        if (localeMap == null) {
            return null;
        }
        return localeMap.get(key);
    }

    public Map<String, String> getTranslations(String locale) {
        ConcurrentHashMap<String, String> localeMap = store.get(locale);
        if (localeMap == null) {
            return Map.of();
        }
        // Map.copyOf returns an unmodifiable snapshot, so later adds do not show in it and callers
        // cannot write through it.
        return Map.copyOf(localeMap);
    }

    /**
     * A pair matches when its key or its value contains query, ignoring case, and an empty query
     * matches every pair. For example, "save" finds the key "menu.save" and also any value "Save
     * file". Results follow hash-map order.
     */
    public List<TranslationEntry> searchTranslations(String query) {
        String lower = query.toLowerCase();
        ArrayList<TranslationEntry> results = new ArrayList<>();
        for (Map.Entry<String, ConcurrentHashMap<String, String>> localeEntry : store.entrySet()) {
            for (Map.Entry<String, String> keyEntry : localeEntry.getValue().entrySet()) {
                if (keyEntry.getKey().toLowerCase().contains(lower)
                        || keyEntry.getValue().toLowerCase().contains(lower)) {
                    results.add(new TranslationEntry(localeEntry.getKey(),
                            keyEntry.getKey(), keyEntry.getValue()));
                }
            }
        }
        return results;
    }

    public boolean removeTranslation(String locale, String key) {
        ConcurrentHashMap<String, String> localeMap = store.get(locale);
        if (localeMap == null) {
            return false;
        }
        // Removing a locale's last key leaves its empty inner map in place, so getTranslations
        // returns an empty map for it, just as for an unknown locale.
        return localeMap.remove(key) != null;
    }

    public int translationCount() {
        int count = 0;
        for (ConcurrentHashMap<String, String> localeMap : store.values()) {
            count += localeMap.size();
        }
        return count;
    }
}
