/*
 * Keeps per-locale maps of translation keys to text and resolves a key against the active locale
 * first, then the en_US bundle, then a marker string. The constructor seeds an empty en_US bundle
 * so the fallback map exists from the start. addBundle fills the bundles, setLocale switches the
 * active locale, and the parameterized translate substitutes placeholders into whatever text the
 * plain translate resolved.
 */
package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Internationalization engine with default English support.
 */
public class LocalizationEngine {

    private static final Logger log = LoggerFactory.getLogger(LocalizationEngine.class);

    private final AtomicReference<String> currentLocale = new AtomicReference<>("en_US");
    private final Map<String, Map<String, String>> bundles = new ConcurrentHashMap<>();

    public LocalizationEngine() {
        bundles.put("en_US", new ConcurrentHashMap<>());
    }

    /**
     * Sets the active locale.
     */
    public void setLocale(String locale) {
        // A locale with no bundle is still accepted, and its lookups simply fall through to en_US.
        if (locale == null || locale.isBlank()) {
            log.warn("setLocale called with null or blank locale");
            return;
        }
        currentLocale.set(locale);
        log.info("Locale set to: {}", locale);
    }

    /**
     * Gets the current locale.
     */
    public String getLocale() {
        return currentLocale.get();
    }

    /**
     * Translates a key to the current locale. Returns "!key!" if not found.
     */
    public String translate(String key) {
        if (key == null) {
            log.warn("translate called with null key");
            return null;
        }
        Map<String, String> bundle = bundles.get(currentLocale.get());
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.get(key);
        }
        // Fallback to en_US
        bundle = bundles.get("en_US");
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.get(key);
        }
        log.warn("Translation not found for key: {}", key);
        // For example, a missing key menu.title yields !menu.title!, so an untranslated key stays
        // visible instead of showing as blank text.
        return "!" + key + "!";
    }

    /**
     * Translates a key with parameters. Replaces {key} with values.
     */
    public String translate(String key, Map<String, String> params) {
        String template = translate(key);
        // The template is null only for a null key, because the plain translate otherwise always
        // returns a string.
        if (template == null || params == null) {
            return template;
        }
        String result = template;
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Each {name} placeholder is replaced literally, so with name=Alex the template "Hi
            // {name}" becomes "Hi Alex", and placeholders absent from params stay as written.
            result = result.replace("{" + e.getKey() + "}", e.getValue());
        }
        return result;
    }

    /**
     * Adds a translation bundle for a specific locale.
     */
    public void addBundle(String locale, Map<String, String> translations) {
        if (locale == null || translations == null) {
            log.warn("addBundle called with null arguments");
            return;
        }
        // Merges into any existing bundle for the locale, and a duplicate key takes the newer
        // text.
        bundles.computeIfAbsent(locale, k -> new ConcurrentHashMap<>()).putAll(translations);
        log.info("Added bundle for locale: {} with {} translations", locale, translations.size());
    }

    /**
     * Returns available locales.
     */
    public List<String> getAvailableLocales() {
        // The order of the returned locales follows the concurrent map's key set, so it is not
        // guaranteed.
        return new ArrayList<>(bundles.keySet());
    }

    /**
     * Reloads localization bundles; currently only logs.
     */
    public void reload() {
        log.info("Reloaded localization bundles");
    }
}
