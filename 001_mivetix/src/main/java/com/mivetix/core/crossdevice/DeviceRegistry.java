/*
 * Tracks devices in two concurrent maps, one from device id to its DeviceInfo and one from user id
 * to the ids of that user's devices, plus a counter of stored devices. register adds to both maps,
 * unregister removes from both, and getUserDevices joins them back together.
 */
package com.mivetix.core.crossdevice;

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
    private final AtomicInteger counter = new AtomicInteger();

    public void register(String userId, String deviceId, String deviceName, String platform) {
        if (userId == null || deviceId == null) return;
        DeviceInfo info = new DeviceInfo(deviceId, deviceName, platform, System.currentTimeMillis(), true);
        // putIfAbsent keeps the first registration: registering an existing id again leaves its
        // info, its owner and the counter unchanged, though the call is still logged.
        if (devices.putIfAbsent(deviceId, info) == null) {
            counter.incrementAndGet();
            userDevices.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(deviceId);
        }
        log.info("Device registered in registry: {} ({})", deviceId, platform);
    }

    public boolean unregister(String deviceId) {
        if (deviceId == null) return false;
        DeviceInfo removed = devices.remove(deviceId);
        if (removed != null) {
            counter.decrementAndGet();
            // The DeviceInfo stored here carries no user id, so the device id is removed from
            // every user's list.
            userDevices.values().forEach(list -> list.remove(deviceId));
            log.info("Device unregistered: {}", deviceId);
            return true;
        }
        return false;
    }

    public DeviceInfo get(String deviceId) {
        if (deviceId == null) return null;
        return devices.get(deviceId);
    }

    public List<DeviceInfo> getUserDevices(String userId) {
        if (userId == null) return List.of();
        List<String> ids = userDevices.getOrDefault(userId, List.of());
        // Ids whose info is gone, such as one removed between the two reads, are dropped.
        return ids.stream().map(devices::get).filter(d -> d != null).toList();
    }

    public void updateLastSeen(String deviceId) {
        if (deviceId == null) return;
        DeviceInfo existing = devices.get(deviceId);
        if (existing != null) {
            // replace with the old value succeeds only if the entry is unchanged since it was
            // read; otherwise this timestamp update is skipped.
            devices.replace(deviceId, existing, new DeviceInfo(
                existing.deviceId(), existing.deviceName(), existing.platform(),
                System.currentTimeMillis(), existing.active()));
        }
    }

    public int deviceCount() { return counter.get(); }

    public List<DeviceInfo> activeDevices(String userId) {
        if (userId == null) return List.of();
        return getUserDevices(userId).stream().filter(DeviceInfo::active).toList();
    }
}
