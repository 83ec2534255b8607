/*
 * A message from a source device, with timestamp and read flag.
 */
package com.mivetix.core.crossdevice;

public record DeviceNotification(String id, String message, String sourceDevice, long timestamp, boolean read) {
}
