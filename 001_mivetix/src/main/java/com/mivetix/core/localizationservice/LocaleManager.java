/*
 * Keeps a thread-safe registry of locale codes mapped to display names. Adding keeps the first
 * name given for a code, removal reports whether a code was present, and lookups return null for
 * unknown codes.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleManager {
    private static final Logger log = LoggerFactory.getLogger(LocaleManager.class);
    private final ConcurrentHashMap<String, String> locales = new ConcurrentHashMap<>();

    public boolean addLocale(String code, String name) {
        // putIfAbsent checks and inserts in one atomic step, so of two concurrent adds for the
        // same code exactly one returns true; a duplicate leaves the stored name unchanged and
        // logs nothing.
        if (locales.putIfAbsent(code, name) != null) {
            return false;
        }
        log.info("Locale added: {} ({})", code, name);
        return true;
    }

    public boolean removeLocale(String code) {
        String removed = locales.remove(code);
        if (removed != null) {
            log.info("Locale removed: {}", code);
        }
        return removed != null;
    }

    public String getLocale(String code) {
        return locales.get(code);
    }

    /**
     * Returns a new list, so callers can change it without touching the registry; its order
     * follows the hash map, not the order of adding.
     */
    public List<String> listLocales() {
        return new ArrayList<>(locales.keySet());
    }

    public int localeCount() {
        return locales.size();
    }

    public boolean isLocaleSupported(String code) {
        return locales.containsKey(code);
    }
}
