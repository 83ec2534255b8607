/*
 * Keeps each device record under its token, and each user's tokens in registration order.
 * Unregistering marks a record inactive but removes nothing. getUserEndpoints therefore still
 * lists inactive devices, while endpointCount counts only active ones. Records are immutable, so
 * every change puts a new record in the map.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEndpointStore {
    private static final Logger log = LoggerFactory.getLogger(DeviceEndpointStore.class);

    private final Map<String, DeviceEndpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userEndpoints = new ConcurrentHashMap<>();

    public void registerEndpoint(String userId, String deviceToken, String platform) {
        if (userId == null || deviceToken == null || platform == null) {
            log.warn("Cannot register endpoint with null arguments");
            return;
        }
        long now = Instant.now().toEpochMilli();
        // A new record with active true and the current time, so re-registering an unregistered
        // token reactivates it and resets registeredAt.
        DeviceEndpoint endpoint = new DeviceEndpoint(deviceToken, platform, now, true);
        // Re-registering a token overwrites its entry; the token appears once in the user's list.
        endpoints.put(deviceToken, endpoint);
        // compute runs atomically per user key, so concurrent registrations for one user do not
        // lose a token. A token registered under two users stays in both lists.
        userEndpoints.compute(userId, (k, v) -> {
            List<String> tokens = v == null ? new CopyOnWriteArrayList<>() : v;
            if (!tokens.contains(deviceToken)) tokens.add(deviceToken);
            return tokens;
        });
        log.info("Registered endpoint {} for user {} platform {}", deviceToken, userId, platform);
    }

    public boolean unregisterEndpoint(String deviceToken) {
        if (deviceToken == null) return false;
        DeviceEndpoint endpoint = endpoints.get(deviceToken);
        // Unknown tokens return false; a token that is already inactive still returns true.
        if (endpoint == null) return false;
        // Keeps the original registration time and only clears the active flag.
        DeviceEndpoint updated = new DeviceEndpoint(
                endpoint.deviceToken(),
                endpoint.platform(),
                endpoint.registeredAt(),
                false
        );
        endpoints.put(deviceToken, updated);
        log.info("Unregistered endpoint {}", deviceToken);
        return true;
    }

    public List<DeviceEndpoint> getUserEndpoints(String userId) {
        if (userId == null) return List.of();
        List<String> tokens = userEndpoints.get(userId);
        if (tokens == null) return List.of();
        List<DeviceEndpoint> result = new ArrayList<>();
        // Results follow the user's registration order and include inactive devices.
        for (String token : tokens) {
            DeviceEndpoint ep = endpoints.get(token);
            if (ep != null) {
                result.add(ep);
            }
        }
        return List.copyOf(result);
    }

    public DeviceEndpoint getEndpoint(String deviceToken) {
        if (deviceToken == null) return null;
        return endpoints.get(deviceToken);
    }

    public int endpointCount() {
        // Counts active records by scanning all of them on each call.
        return (int) endpoints.values().stream().filter(DeviceEndpoint::active).count();
    }
}
