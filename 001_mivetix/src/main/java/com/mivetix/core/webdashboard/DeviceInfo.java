/*
 * A device with platform, trusted flag and last-seen time, as listed in WebDashboardData.
 */
package com.mivetix.core.webdashboard;

public record DeviceInfo(String deviceId, String deviceName, String platform, boolean trusted, long lastSeen) {}
