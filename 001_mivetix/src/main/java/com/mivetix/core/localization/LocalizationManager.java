package com.mivetix.core.localization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central localization manager that coordinates locale registration,
 * translation lookups, and locale switching.
 *
 * Manages multiple TranslationBundle instances keyed by LocaleCode.
 */
public class LocalizationManager {

    private static final Logger log = LoggerFactory.getLogger(LocalizationManager.class);

    private final Map<LocaleCode, TranslationBundle> bundles = new ConcurrentHashMap<>();
    private LocaleCode currentLocale = LocaleCode.EN_US;
    /**
     * The EN_US bundle serves as the fallback for every lookup. The constructor also registers it,
     * so setLocale accepts EN_US from the start.
     */
    private volatile TranslationBundle fallbackBundle = new TranslationBundle(LocaleCode.EN_US);

    public LocalizationManager() {
        bundles.put(LocaleCode.EN_US, fallbackBundle);
    }

    /**
     * Register a translation bundle for a locale.
     */
    public TranslationBundle registerLocale(LocaleCode locale) {
        TranslationBundle bundle = new TranslationBundle(locale);
        // Registering a locale again replaces its bundle and drops its entries. For EN_US, the new
        // bundle also becomes the fallback.
        bundles.put(locale, bundle);
        if (locale == LocaleCode.EN_US) fallbackBundle = bundle;
        log.info("Registered locale: {} ({})", locale.code(), locale.displayName());
        return bundle;
    }

    /**
     * Set the active locale. If the locale is not registered, falls back to EN_US.
     */
    public void setLocale(LocaleCode locale) {
        // An unregistered locale switches to EN_US rather than keeping the previous locale.
        if (bundles.containsKey(locale)) {
            this.currentLocale = locale;
            log.info("Locale set to: {} ({})", locale.code(), locale.displayName());
        } else {
            log.warn("Locale not registered: {}, falling back to en_US", locale.code());
            this.currentLocale = LocaleCode.EN_US;
        }
    }

    /**
     * Return the currently active locale.
     */
    public LocaleCode getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Translate a key using the current locale, falling back to EN_US.
     * Returns the key itself if no mapping is found.
     */
    public String translate(String key) {
        // Lookup order is the current locale, then EN_US, then the key itself, so a missing
        // translation shows up as its key.
        TranslationBundle bundle = bundles.get(currentLocale);
        if (bundle != null && bundle.has(key)) {
            return bundle.get(key);
        }
        if (fallbackBundle != null && fallbackBundle.has(key)) {
            return fallbackBundle.get(key);
        }
        return key;
    }

    /**
     * Translate a key with a fallback value if the key is not found.
     */
    public String translateOrDefault(String key, String fallback) {
        TranslationBundle bundle = bundles.get(currentLocale);
        if (bundle != null && bundle.has(key)) {
            return bundle.get(key);
        }
        if (fallbackBundle != null && fallbackBundle.has(key)) {
            return fallbackBundle.get(key);
        }
        return fallback;
    }

    /**
     * Translate a key and format it with the given arguments using String.format.
     * Returns the unformatted template if formatting fails.
     */
    public String translate(String key, Object... args) {
        String template = translate(key);
        // With no arguments the template is returned as is, so a literal '%' in a translation is
        // never treated as a format specifier.
        if (args.length == 0) {
            return template;
        }
        try {
            return String.format(template, args);
        } catch (Exception e) {
            return template;
        }
    }

    /**
     * Get the translation bundle for a specific locale.
     */
    public TranslationBundle getBundle(LocaleCode locale) {
        return bundles.get(locale);
    }

    /**
     * Get the translation bundle for the current locale.
     */
    public TranslationBundle getCurrentBundle() {
        return bundles.get(currentLocale);
    }

    /**
     * Return the number of registered locales.
     */
    public int localeCount() {
        return bundles.size();
    }
}
