/*
 * Issues licences for plugins and answers whether one is active. Every licence is kept by its
 * random ID, and an index maps each plugin ID to the licence IDs created for it. Revoking replaces
 * the record with an inactive copy instead of deleting it, so the index never points at a missing
 * licence, and revoked licences stay listed and counted.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    public record PluginLicense(String id, String pluginId, String owner, String type,
                                boolean active, long createdAt) {}

    private final Map<String, PluginLicense> licenses = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pluginLicenseIndex = new ConcurrentHashMap<>();

    public PluginLicense createLicense(String pluginId, String owner, String type) {
        // A random UUID string, so two licences for the same plugin and owner are separate
        // entries.
        String id = UUID.randomUUID().toString();
        var license = new PluginLicense(id, pluginId, owner, type, true,
            Instant.now().toEpochMilli());
        licenses.put(id, license);
        // IDs are appended in creation order, and getPluginLicenses keeps that order in its
        // result.
        pluginLicenseIndex.computeIfAbsent(pluginId, k -> new ArrayList<>()).add(id);
        log.info("License created: {} for plugin {}", id, pluginId);
        return license;
    }

    public boolean validateLicense(String licenseId) {
        var license = licenses.get(licenseId);
        return license != null && license.active();
    }

    public boolean revokeLicense(String licenseId) {
        var license = licenses.get(licenseId);
        if (license != null) {
            // Records are immutable, so revoking stores a copy with active set to false; revoking
            // the same licence again also returns true.
            var revoked = new PluginLicense(license.id(), license.pluginId(),
                license.owner(), license.type(), false, license.createdAt());
            licenses.put(licenseId, revoked);
            log.info("License revoked: {}", licenseId);
            return true;
        }
        return false;
    }

    public List<PluginLicense> getPluginLicenses(String pluginId) {
        List<String> ids = pluginLicenseIndex.get(pluginId);
        if (ids == null) return List.of();
        List<PluginLicense> result = new ArrayList<>();
        for (String id : ids) {
            PluginLicense lic = licenses.get(id);
            if (lic != null) result.add(lic);
        }
        return List.copyOf(result);
    }

    public boolean isLicensed(String pluginId, String owner) {
        List<String> ids = pluginLicenseIndex.get(pluginId);
        if (ids == null) return false;
        for (String id : ids) {
            PluginLicense lic = licenses.get(id);
            // A single active licence whose owner equals the given owner is enough; revoked
            // licences are passed over.
            if (lic != null && lic.active() && lic.owner().equals(owner)) return true;
        }
        return false;
    }

    /**
     * Includes revoked licences.
     */
    public int totalLicenses() { return licenses.size(); }
}
