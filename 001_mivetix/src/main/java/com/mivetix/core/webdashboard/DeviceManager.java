/*
 * Holds linked devices in a concurrent map keyed by device id and finds a user's devices by
 * matching the user id inside each device id, rather than by storing ownership. Trust changes
 * replace the stored record with a copy whose trust flag differs, and deviceCount reuses the same
 * matching as getDevices.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device management for web dashboard.
 * Track linked devices, view device details, manage trust.
 */
public class DeviceManager {
    private static final Logger log = LoggerFactory.getLogger(DeviceManager.class);

    private final ConcurrentHashMap<String, DeviceInfo> devices = new ConcurrentHashMap<>();

    public List<DeviceInfo> getDevices(String userId) {
        // A null user gets an empty immutable list; otherwise a new mutable ArrayList is filled
        // from a pass over the current map values.
        if (userId == null) return List.of();
        // Devices are matched to a user by their id
        return devices.values().stream()
                .filter(d -> d.deviceId().startsWith(userId + "_") || d.deviceId().contains(userId))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    public DeviceInfo getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public void trustDevice(String deviceId) {
        if (deviceId == null) return;
        // computeIfPresent leaves unknown ids absent rather than creating them, and the log line
        // below is written either way.
        devices.computeIfPresent(deviceId, (k, d) ->
                new DeviceInfo(d.deviceId(), d.deviceName(), d.platform(), true, d.lastSeen()));
        log.info("Device trusted: {}", deviceId);
    }

    public void untrustDevice(String deviceId) {
        if (deviceId == null) return;
        devices.computeIfPresent(deviceId, (k, d) ->
                new DeviceInfo(d.deviceId(), d.deviceName(), d.platform(), false, d.lastSeen()));
        log.info("Device untrusted: {}", deviceId);
    }

    public boolean removeDevice(String deviceId) {
        if (deviceId == null) return false;
        return devices.remove(deviceId) != null;
    }

    public boolean signOutDevice(String deviceId) {
        if (deviceId == null) return false;
        log.info("Device signed out: {}", deviceId);
        return devices.containsKey(deviceId);
    }

    public int deviceCount(String userId) {
        return getDevices(userId).size();
    }
}
