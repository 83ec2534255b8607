/*
 * Tracks registered devices globally by device id and records which device ids each user owns. A
 * device id can be registered only once across all users: the first registration wins, and later
 * ones fail until the device is removed. A separate counter moves together with the device map and
 * backs deviceCount. Removal requires the device to be listed under the given user, and
 * updateLastSeen rebuilds the stored record with a new timestamp.
 */
package com.mivetix.core.userservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceRegistry {

    private static final Logger log = LoggerFactory.getLogger(DeviceRegistry.class);

    private final ConcurrentMap<String, DeviceInfo> devices = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<String>> userDevices = new ConcurrentHashMap<>();
    /**
     * Follows the size of devices; it changes only when a put or remove on devices actually
     * succeeds.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public boolean registerDevice(String userId, String deviceId, String deviceName, String platform) {
        if (userId == null || deviceId == null) {
            return false;
        }

        DeviceInfo info = new DeviceInfo(deviceId, deviceName, platform, System.currentTimeMillis(), true);
        // Only the caller whose putIfAbsent inserts gets true and adds the id to its user's list.
        // A duplicate device id, even from another user, returns false and changes nothing.
        if (devices.putIfAbsent(deviceId, info) == null) {
            counter.incrementAndGet();
            userDevices.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(deviceId);
            log.info("Device registered: {} for user {}", deviceId, userId);
            return true;
        }
        return false;
    }

    public boolean removeDevice(String userId, String deviceId) {
        if (userId == null || deviceId == null) {
            return false;
        }

        List<String> owned = userDevices.get(userId);
        // A user can remove only a device that is listed under their own id.
        if (owned == null || !owned.contains(deviceId)) {
            return false;
        }
        DeviceInfo removed = devices.remove(deviceId);
        if (removed != null) {
            counter.decrementAndGet();
            List<String> userDeviceList = userDevices.get(userId);
            if (userDeviceList != null) {
                userDeviceList.remove(deviceId);
            }
            log.info("Device removed: {} for user {}", deviceId, userId);
            return true;
        }
        return false;
    }

    public List<DeviceInfo> getUserDevices(String userId) {
        if (userId == null) {
            return List.of();
        }

        // Ids whose device is gone are dropped by the null filter, and toList() returns an
        // unmodifiable list.
        List<String> ids = userDevices.getOrDefault(userId, List.of());
        return ids.stream()
                .map(devices::get)
                .filter(d -> d != null)
                .toList();
    }

    public DeviceInfo getDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        return devices.get(deviceId);
    }

    public void updateLastSeen(String deviceId) {
        if (deviceId == null) {
            return;
        }

        // Rebuilds the record with the current time in place of the timestamp set at registration;
        // computeIfPresent does nothing for unknown ids, so no device is created here.
        devices.computeIfPresent(deviceId, (k, existing) -> new DeviceInfo(existing.deviceId(), existing.deviceName(),
                existing.platform(), System.currentTimeMillis(), existing.active()));
    }

    public int deviceCount() {
        return counter.get();
    }
}
