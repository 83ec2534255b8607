/*
 * One translated value for a key in a locale.
 */
package com.mivetix.core.localizationservice;

public record TranslationEntry(String locale, String key, String value) {}
