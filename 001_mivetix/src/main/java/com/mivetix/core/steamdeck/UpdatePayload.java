/*
 * Describes an update: whether one exists, its version, size and download URL.
 */
package com.mivetix.core.steamdeck;

public record UpdatePayload(boolean available, String version, long sizeBytes, String downloadUrl) {
}
