/*
 * An update waiting to apply: id, version, channel, size, status and changelog.
 */
package com.mivetix.core.autoupdater;

public record PendingUpdate(String id, String version, String channel, long sizeBytes, String status, String changelog) {}
