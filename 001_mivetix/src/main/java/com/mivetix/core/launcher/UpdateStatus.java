/*
 * Whether an update exists, with its latest version and its download URL.
 */
package com.mivetix.core.launcher;

public record UpdateStatus(boolean updateAvailable, String latestVersion, String downloadUrl) {}
