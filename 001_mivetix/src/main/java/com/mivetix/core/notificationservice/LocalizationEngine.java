/*
 * Stores a locale string per user and translation bundles per locale, keyed by the template text
 * itself. localize does not look up any user; callers pair getLocale with localize. Any missing
 * piece falls back to "en_US" or to the untranslated template.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizationEngine {
    private static final Logger log = LoggerFactory.getLogger(LocalizationEngine.class);

    private final Map<String, String> userLocales = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> bundles = new ConcurrentHashMap<>();

    public void setLocale(String userId, String locale) {
        if (userId == null || locale == null) {
            log.warn("Cannot set locale with null arguments");
            return;
        }
        userLocales.put(userId, locale);
        log.info("Set locale {} for user {}", locale, userId);
    }

    public String getLocale(String userId) {
        // Unknown and null users both get the default locale.
        if (userId == null) return "en_US";
        return userLocales.getOrDefault(userId, "en_US");
    }

    public String localize(String template, String locale) {
        if (template == null) return "";
        if (locale == null) locale = "en_US";
        Map<String, String> bundle = bundles.get(locale);
        if (bundle == null) {
            // With no bundle for the locale, the template comes back unchanged. For example,
            // "welcome" with no "fr_FR" bundle returns "welcome".
            return template;
        }
        return bundle.getOrDefault(template, template);
    }

    public void addBundle(String locale, Map<String, String> translations) {
        if (locale == null || translations == null) {
            log.warn("Cannot add bundle with null arguments");
            return;
        }
        // Bundles merge: later translations overwrite earlier ones for the same key. A null key or
        // value in the map makes ConcurrentHashMap throw.
        bundles.computeIfAbsent(locale, k -> new ConcurrentHashMap<>()).putAll(translations);
        log.info("Added bundle for locale {} with {} translations", locale, translations.size());
    }
}
