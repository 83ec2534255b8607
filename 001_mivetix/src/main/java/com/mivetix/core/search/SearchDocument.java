/*
 * An indexed document: its text, tags, source service, locale and score boost.
 */
package com.mivetix.core.search;

import java.util.List;

public record SearchDocument(String documentId, String title, String description, String sourceService,
                             List<String> tags, String locale, double scoreBoost) {}
