/*
 * Holds licenses in memory keyed by a random UUID id, with creation, validation, revocation and
 * product and owner queries over that one map. License is an immutable record, so revoke swaps in
 * a copy with active set to false rather than editing the stored one.
 */
package com.mivetix.core.creator;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LicenseManager {

    public record License(String id, String productId, String type, String owner, boolean active, long createdAt) {}
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    public License createLicense(String productId, String type) {
        String id = UUID.randomUUID().toString();
        // The new license is active and stamped with the current epoch milliseconds.
        License license = new License(id, productId, type, "", true, System.currentTimeMillis());
        licenses.put(id, license);
        log.info("License created: {} for product {}", id, productId);
        return license;
    }

    /**
     * Returns false both for unknown ids and for revoked licenses.
     */
    public boolean validate(String licenseId) {
        License l = licenses.get(licenseId);
        return l != null && l.active();
    }

    public boolean revoke(String licenseId) {
        License l = licenses.get(licenseId);
        // An unknown or already revoked id yields false and leaves the map untouched; the
        // replacement copy keeps the id, product, type, owner and creation time.
        if (l != null && l.active()) {
            licenses.put(licenseId, new License(l.id(), l.productId(), l.type(), l.owner(), false, l.createdAt()));
            log.info("License revoked: {}", licenseId);
            return true;
        }
        return false;
    }

    /**
     * Revoked licenses are included; filter on active() when only usable ones matter.
     */
    public List<License> getProductLicenses(String productId) {
        return licenses.values().stream()
                .filter(l -> l.productId().equals(productId))
                .collect(Collectors.toList());
    }

    public boolean isLicensed(String productId, String owner) {
        return licenses.values().stream()
                .anyMatch(l -> l.productId().equals(productId) && l.owner().equals(owner) && l.active());
    }
}
