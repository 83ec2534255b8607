package com.mivetix.core.localization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The translations of one locale, by key. Putting a key again replaces its text.
 */
public class TranslationBundle {

    private final LocaleCode locale;
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public TranslationBundle(LocaleCode locale) {
        this.locale = locale;
    }

    public void put(String key, String text) {
        entries.put(key, text);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String get(String key) {
        return entries.get(key);
    }
}
