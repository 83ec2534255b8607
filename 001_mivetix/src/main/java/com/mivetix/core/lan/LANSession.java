package com.mivetix.core.lan;

import java.time.Instant;
import java.util.List;

/**
 * deviceId is the hosting device; connectedDevices holds it and every device that joined.
 */
public record LANSession(String sessionId, String deviceId, String sessionName, List<String> connectedDevices,
                         Instant createdAt, boolean active) {
}
