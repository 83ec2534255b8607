/*
 * Answers whether a feature works with a version from a table of explicit overrides; a pair with
 * no override is reported compatible. registerOverride writes the table and checkCompatibility
 * reads it, both through one concurrent map.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CompatibilityManager {
    private static final Logger log = LoggerFactory.getLogger(CompatibilityManager.class);
    /**
     * Keys have the form feature:version, e.g. "export:2.1"; registering the same pair again
     * replaces the earlier value.
     */
    private final ConcurrentMap<String, Boolean> overrides = new ConcurrentHashMap<>();

    public CompatibilityStatus checkCompatibility(String feature, String version) {
        if (feature == null || version == null) return new CompatibilityStatus(false, "Invalid parameters");
        String key = feature + ":" + version;
        if (overrides.containsKey(key)) {
            boolean compatible = Boolean.TRUE.equals(overrides.get(key));
            return new CompatibilityStatus(compatible,
                    compatible ? "Override compatible" : "Override incompatible");
        }
        return new CompatibilityStatus(true, "Compatible with version " + version);
    }

    public void registerOverride(String feature, String version, boolean compatible) {
        if (feature == null || version == null) return;
        overrides.put(feature + ":" + version, compatible);
        log.info("Override registered: {} {} -> {}", feature, version, compatible);
    }

    public Map<String, Boolean> getOverrides() {
        // Returns an immutable snapshot, so later registrations do not appear in a map already
        // returned.
        return Map.copyOf(overrides);
    }
}
