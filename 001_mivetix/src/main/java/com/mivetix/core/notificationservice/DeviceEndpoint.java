/*
 * Value holding a device token, platform, registration time and active flag.
 */
package com.mivetix.core.notificationservice;

public record DeviceEndpoint(String deviceToken, String platform, long registeredAt, boolean active) {}
