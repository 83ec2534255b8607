/*
 * Whether an update is available, with its version, size in bytes and release notes.
 */
package com.mivetix.core.ios;

public record IOSUpdateInfo(boolean available, String version, long sizeBytes, String releaseNotes) {
}
