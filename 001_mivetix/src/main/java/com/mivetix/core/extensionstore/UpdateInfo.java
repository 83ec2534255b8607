/*
 * Current and latest version of an extension, a hasUpdate flag and check time.
 */
package com.mivetix.core.extensionstore;

public record UpdateInfo(String extensionId, String currentVersion, String latestVersion, boolean hasUpdate,
                         long checkedAt) {}
