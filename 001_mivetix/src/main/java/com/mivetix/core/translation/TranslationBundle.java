/*
 * Translations for one locale as a string map, with version and generation time.
 */
package com.mivetix.core.translation;

import java.util.Map;

public record TranslationBundle(String bundleId, String locale, Map<String, String> translations, String version,
                                long generatedAt) {}
