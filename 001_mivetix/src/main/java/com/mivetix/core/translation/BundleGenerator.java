/*
 * Keeps generated translation bundles in memory under sequential ids, and tracks for each locale a
 * version number that rises by one every time a bundle is generated for it. Only generateBundle
 * adds bundles or advances versions. Lookup, publish and listing just read the two shared maps.
 */
package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates translation bundles
 */
public class BundleGenerator {
    private static final Logger log = LoggerFactory.getLogger(BundleGenerator.class);

    private final ConcurrentHashMap<String, TranslationBundle> bundles = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final ConcurrentHashMap<String, AtomicInteger> versionCounter = new ConcurrentHashMap<>();

    public TranslationBundle generateBundle(String locale, Map<String, String> translations) {
        String id = "bundle-" + counter.incrementAndGet();
        // merge stores a counter at 1 on a locale's first bundle and increments the existing
        // counter after that, so the third bundle for "fr" gets "v3". The new AtomicInteger passed
        // in is dropped whenever the locale already has a counter.
        int version = versionCounter.merge(locale, new AtomicInteger(1), (a, b) -> { a.incrementAndGet(); return a; }).get();
        TranslationBundle bundle = new TranslationBundle(id, locale, translations, "v" + version, System.currentTimeMillis());
        bundles.put(id, bundle);
        log.info("Bundle generated: {} for locale {}", id, locale);
        return bundle;
    }

    public TranslationBundle getBundle(String bundleId) {
        return bundles.get(bundleId);
    }

    /**
     * This only confirms that the id is known and logs it. It changes no state, so publishing the
     * same bundle again also returns true.
     */
    public boolean publishBundle(String bundleId) {
        TranslationBundle bundle = bundles.get(bundleId);
        if (bundle == null) return false;
        log.info("Bundle published: {}", bundleId);
        return true;
    }

    public List<TranslationBundle> listBundles() {
        return List.copyOf(bundles.values());
    }

    public String getBundleVersion(String locale) {
        AtomicInteger vc = versionCounter.get(locale);
        // Gives the latest version handed out for the locale, or null if no bundle was ever
        // generated for it.
        return vc == null ? null : "v" + vc.get();
    }
}
