/*
 * Asset check result: validity, total and present asset counts, and size in bytes.
 */
package com.mivetix.core.versionmanager;

public record AssetStatus(boolean valid, int totalAssets, int presentAssets, long sizeBytes) {}
