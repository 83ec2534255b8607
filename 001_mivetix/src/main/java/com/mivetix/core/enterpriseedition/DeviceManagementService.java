package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for managing device enrollments within an organization.
 */
public class DeviceManagementService {

    private static final Logger log = LoggerFactory.getLogger(DeviceManagementService.class);
    private final Map<String, DeviceEnrollment> devices = new ConcurrentHashMap<>();

    /**
     * Enroll a device into an organization.
     */
    public DeviceEnrollment enrollDevice(String organizationId, String deviceId, String deviceName) {
        DeviceEnrollment record = new DeviceEnrollment(
                deviceId, organizationId, deviceName, "active", Instant.now());
        devices.put(deviceId, record);
        log.info("Device enrolled: {} - {} in organization {}", deviceId, deviceName, organizationId);
        return record;
    }

    /**
     * Unenroll a device from an organization.
     */
    public boolean unenrollDevice(String deviceId) {
        DeviceEnrollment removed = devices.remove(deviceId);
        if (removed != null) {
            log.info("Device unenrolled: {}", deviceId);
            return true;
        }
        return false;
    }

    /**
     * Get a device enrollment by ID.
     */
    public DeviceEnrollment getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    /**
     * Get all devices enrolled under an organization.
     */
    public List<DeviceEnrollment> getOrganizationDevices(String organizationId) {
        return devices.values().stream()
                .filter(d -> d.organizationId().equals(organizationId))
                .toList();
    }

    /**
     * Update the status of a device enrollment.
     */
    public DeviceEnrollment updateDeviceStatus(String deviceId, String status) {
        DeviceEnrollment updated = devices.computeIfPresent(deviceId, (id, existing) -> new DeviceEnrollment(
                deviceId, existing.organizationId(), existing.deviceName(),
                status, existing.enrolledAt()));
        if (updated == null) return null;
        log.info("Device status updated: {} -> {}", deviceId, status);
        return updated;
    }

    /**
     * Get the total number of enrolled devices.
     */
    public int deviceCount() {
        return devices.size();
    }

    /**
     * Returns the live map rather than a copy.
     */
    Map<String, DeviceEnrollment> getDevices() {
        return devices;
    }
}
