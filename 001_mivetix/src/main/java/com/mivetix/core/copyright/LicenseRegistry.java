/*
 * Holds one LicenseProfile per asset id in a concurrent map and lists the assets whose licence
 * expires within a given window, measured on the System.currentTimeMillis clock.
 */
package com.mivetix.core.copyright;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseRegistry {

    private static final Logger log = LoggerFactory.getLogger(LicenseRegistry.class);

    private final Map<String, LicenseProfile> licenses = new ConcurrentHashMap<>();

    public void register(String assetId, LicenseProfile profile) {
        // register and update behave the same; both overwrite any existing profile for the asset.
        licenses.put(assetId, profile);
        log.info("License registered for asset: {}", assetId);
    }

    public LicenseProfile get(String assetId) {
        return licenses.get(assetId);
    }

    public void update(String assetId, LicenseProfile profile) {
        licenses.put(assetId, profile);
        log.info("License updated for asset: {}", assetId);
    }

    public void remove(String assetId) {
        licenses.remove(assetId);
        log.info("License removed for asset: {}", assetId);
    }

    public List<String> getExpiringLicenses(long withinMs) {
        long now = System.currentTimeMillis();
        // The window is (now, now + withinMs]. With now 1000 and withinMs 500, expiry 1200 is
        // listed, while 1000 (already expired) and 1600 are not. A negative withinMs yields an
        // empty list.
        long deadline = now + withinMs;
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, LicenseProfile> entry : licenses.entrySet()) {
            if (entry.getValue().expiryDate() <= deadline && entry.getValue().expiryDate() > now) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public int count() {
        return licenses.size();
    }
}
