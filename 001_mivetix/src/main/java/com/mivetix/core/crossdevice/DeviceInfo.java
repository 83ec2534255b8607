/*
 * Describes one device: id, name, platform, last-seen time, active flag.
 */
package com.mivetix.core.crossdevice;

public record DeviceInfo(String deviceId, String deviceName, String platform, long lastSeen, boolean active) {
}
