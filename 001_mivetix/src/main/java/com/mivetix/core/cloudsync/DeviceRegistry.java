package com.mivetix.core.cloudsync;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices each user syncs from.
 */
public class DeviceRegistry {

    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();

    /** Returns false when the device was already registered for the user. */
    public boolean registerDevice(String userId, String deviceId) {
        return devices.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(deviceId);
    }

    public boolean removeDevice(String userId, String deviceId) {
        Set<String> userDevices = devices.get(userId);
        return userDevices != null && userDevices.remove(deviceId);
    }

    public List<String> getDevices(String userId) {
        return List.copyOf(devices.getOrDefault(userId, Set.of()));
    }
}
