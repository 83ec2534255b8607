/*
 * Raw manifest text with the time it was downloaded and its source URL.
 */
package com.mivetix.core.versionmanager;

public record ManifestData(String raw, long downloadedAt, String sourceUrl) {}
