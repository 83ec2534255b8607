package com.mivetix.core.telemetry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Removes the payload keys that identify a person before an event is stored. Keys match without
 * regard to case.
 */
public class PrivacyFilter {

    private static final Set<String> PERSONAL_KEYS = Set.of("username", "uuid", "email", "ip", "token", "password");

    public TelemetryEvent filter(TelemetryEvent event) {
        Map<String, Object> kept = new HashMap<>(event.data());
        kept.keySet().removeIf(key -> PERSONAL_KEYS.contains(key.toLowerCase()));
        return new TelemetryEvent(event.category(), event.name(), Map.copyOf(kept), event.timestamp());
    }
}
