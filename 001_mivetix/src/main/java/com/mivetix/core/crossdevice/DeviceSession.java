/*
 * Links a user to a device from startTime, flagged active or not.
 */
package com.mivetix.core.crossdevice;

public record DeviceSession(String id, String userId, String deviceId, long startTime, boolean active) {
}
