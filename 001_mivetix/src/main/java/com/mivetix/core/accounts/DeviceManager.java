/*
 * Keeps an in-memory list of devices per hero id. Device records are immutable, so trusting or
 * untrusting a device replaces the record at the same list index with a copy that keeps
 * registeredAt and refreshes lastSeen. New devices always start untrusted, and a device id is
 * unique only within one hero's list. Lookups for an unknown hero give an empty list, false or
 * zero.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceManager {
    private static final Logger log = LoggerFactory.getLogger(DeviceManager.class);

    /**
     * Times are epoch milliseconds; lastSeen equals registeredAt until the trust flag is changed.
     */
    public record Device(String deviceId, String deviceName, boolean trusted,
                         long registeredAt, long lastSeen) {}

    private final Map<String, List<Device>> devices = new ConcurrentHashMap<>();

    /**
     * Returns false for a null hero or device id and for a device id already in that hero's list.
     * For example, registering "d1" twice for the same hero makes the second call return false and
     * leaves deviceCount at 1.
     */
    public synchronized boolean registerDevice(String heroId, String deviceId, String deviceName) {
        if (heroId == null || deviceId == null) return false;
        List<Device> userDevices = devices.computeIfAbsent(heroId, k -> new ArrayList<>());
        for (Device d : userDevices) {
            if (d.deviceId().equals(deviceId)) return false;
        }
        long now = Instant.now().toEpochMilli();
        Device device = new Device(deviceId, deviceName, false, now, now);
        userDevices.add(device);
        log.info("Device registered: {} for hero {}", deviceId, heroId);
        return true;
    }

    public boolean unregisterDevice(String heroId, String deviceId) {
        List<Device> userDevices = devices.get(heroId);
        if (userDevices == null) return false;
        // At most one entry can match, since registerDevice refuses duplicates; the hero's list
        // stays in the map even when it becomes empty.
        boolean removed = userDevices.removeIf(d -> d.deviceId().equals(deviceId));
        if (removed) {
            log.info("Device unregistered: {} for hero {}", deviceId, heroId);
        }
        return removed;
    }

    public List<Device> getDevices(String heroId) {
        List<Device> userDevices = devices.get(heroId);
        // Returns an unmodifiable snapshot, so later changes are not visible through it.
        return userDevices == null ? List.of() : List.copyOf(userDevices);
    }

    public boolean isTrustedDevice(String heroId, String deviceId) {
        List<Device> userDevices = devices.get(heroId);
        if (userDevices == null) return false;
        // An unknown device counts as untrusted.
        for (Device d : userDevices) {
            if (d.deviceId().equals(deviceId)) {
                return d.trusted();
            }
        }
        return false;
    }

    public void trustDevice(String heroId, String deviceId) {
        List<Device> userDevices = devices.get(heroId);
        if (userDevices == null) return;
        // The index loop lets set replace the matching record in place; an unknown device is
        // ignored silently.
        for (int i = 0; i < userDevices.size(); i++) {
            Device d = userDevices.get(i);
            if (d.deviceId().equals(deviceId)) {
                Device trusted = new Device(d.deviceId(), d.deviceName(), true,
                        d.registeredAt(), Instant.now().toEpochMilli());
                userDevices.set(i, trusted);
                log.info("Device trusted: {}", deviceId);
                return;
            }
        }
    }

    public void untrustDevice(String heroId, String deviceId) {
        List<Device> userDevices = devices.get(heroId);
        if (userDevices == null) return;
        for (int i = 0; i < userDevices.size(); i++) {
            Device d = userDevices.get(i);
            if (d.deviceId().equals(deviceId)) {
                Device untrusted = new Device(d.deviceId(), d.deviceName(), false,
                        d.registeredAt(), Instant.now().toEpochMilli());
                userDevices.set(i, untrusted);
                log.info("Device untrusted: {}", deviceId);
                return;
            }
        }
    }

    public int deviceCount(String heroId) {
        List<Device> userDevices = devices.get(heroId);
        return userDevices == null ? 0 : userDevices.size();
    }
}
