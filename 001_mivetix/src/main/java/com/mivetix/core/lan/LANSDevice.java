package com.mivetix.core.lan;

import java.time.Instant;

/**
 * A device seen on the LAN, with the address it answered from.
 */
public record LANSDevice(String deviceId, String deviceName, String ipAddress, String status, boolean trusted,
                         Instant lastSeen) {
}
