/*
 * Whether an update is available, with its version, download URL and size.
 */
package com.mivetix.core.androidlauncher;

public record UpdateInfo(boolean available, String version, String downloadUrl, long sizeBytes) {
}
