package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for discovering devices on the local area network.
 * Provides device discovery, status tracking, and trust management.
 */
public class DeviceDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(DeviceDiscoveryService.class);

    private final Map<String, LANSDevice> knownDevices = new ConcurrentHashMap<>();

    /**
     * Discovers available devices on the network.
     *
     * @return list of discovered devices
     */
    public List<LANSDevice> discoverDevices() {
        List<LANSDevice> discovered = new ArrayList<>();

        // Simulate discovering some devices
        for (int i = 0; i < 3; i++) {
            String id = UUID.randomUUID().toString();
            LANSDevice device = new LANSDevice(
                    id,
                    "Device-" + id.substring(0, 8),
                    "192.168.1." + (100 + i),
                    "available",
                    false,
                    Instant.now()
            );
            knownDevices.put(id, device);
            discovered.add(device);
        }

        log.info("Discovered {} devices", discovered.size());
        return discovered;
    }

    /**
     * Gets all known devices.
     *
     * @return list of known devices
     */
    public List<LANSDevice> getKnownDevices() {
        return List.copyOf(knownDevices.values());
    }

    /**
     * Forgets (removes) a device from the known list.
     *
     * @param deviceId the device to forget
     * @return true if the device was found and removed
     */
    public boolean forgetDevice(String deviceId) {
        LANSDevice removed = knownDevices.remove(deviceId);
        if (removed != null) {
            log.info("Device forgotten: {}", deviceId);
            return true;
        }
        return false;
    }

    /**
     * Gets the status of a device.
     *
     * @param deviceId the device identifier
     * @return the device status
     */
    public String getDeviceStatus(String deviceId) {
        LANSDevice device = knownDevices.get(deviceId);
        return device == null ? "unknown" : device.status();
    }

    /**
     * Sets the trust status of a device.
     *
     * @param deviceId the device identifier
     * @param trusted  true to trust, false to untrust
     * @return the updated device, or null if not found
     */
    public LANSDevice setDeviceTrust(String deviceId, boolean trusted) {
        LANSDevice existing = knownDevices.get(deviceId);
        if (existing == null) {
            return null;
        }

        LANSDevice updated = new LANSDevice(
                deviceId,
                existing.deviceName(),
                existing.ipAddress(),
                existing.status(),
                trusted,
                existing.lastSeen()
        );
        knownDevices.put(deviceId, updated);
        log.info("Device trust updated: {} -> {}", deviceId, trusted);
        return updated;
    }

    /**
     * Adds a known device.
     *
     * @param device the device to add
     */
    void addDevice(LANSDevice device) {
        knownDevices.put(device.deviceId(), device);
    }

    /**
     * Returns the internal devices map.
     *
     * @return the devices map
     */
    Map<String, LANSDevice> getKnownDevicesMap() {
        return knownDevices;
    }
}
