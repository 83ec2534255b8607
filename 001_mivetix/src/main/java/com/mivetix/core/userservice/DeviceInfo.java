/*
 * A user's device with platform, last-seen time and an active flag.
 */
package com.mivetix.core.userservice;

public record DeviceInfo(String deviceId, String deviceName, String platform, long lastSeen, boolean active) {
}
