/*
 * Builds launch settings for an instance from fixed values: the Java executable under the running
 * JVM's java.home and a constant JVM argument list. prepare returns both and stamps the instance
 * with the current time, which isReady and getLastPreparation read. validateRequirements,
 * resolveJava and resolveArgs compute their values without touching the stamps.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class LaunchPreparationService {
    private static final Logger log = LoggerFactory.getLogger(LaunchPreparationService.class);

    /**
     * Instance id to the time in milliseconds of its latest successful prepare; each later call
     * overwrites it.
     */
    private final ConcurrentHashMap<String, Long> lastPreparations = new ConcurrentHashMap<>();

    public PreparationResult prepare(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return new PreparationResult(false, List.of("Invalid instance ID"), null, List.of());
        }
        log.info("Preparing launch for: {}", instanceId);
        // Nothing is added to the warnings, so a successful result always carries an empty list.
        List<String> warnings = new ArrayList<>();
        String javaPath = System.getProperty("java.home") + "/bin/java";
        // 512 MB initial heap, 2048 MB maximum, G1 collector; resolveArgs returns the same list.
        List<String> jvmArgs = List.of("-Xms512M", "-Xmx2048M", "-XX:+UseG1GC");
        lastPreparations.put(instanceId, System.currentTimeMillis());
        return new PreparationResult(true, List.copyOf(warnings), javaPath, jvmArgs);
    }

    public ValidationReport validateRequirements(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return new ValidationReport(false, List.of("Invalid instance ID"), List.of());
        }
        // Any non-blank id passes, with a single advisory entry in the third list.
        return new ValidationReport(true, List.of(), List.of("Java 21 recommended"));
    }

    public String resolveJava(String instanceId) {
        if (instanceId == null) return null;
        // Unlike prepare, this accepts a blank id.
        return System.getProperty("java.home") + "/bin/java";
    }

    public List<String> resolveArgs(String instanceId) {
        if (instanceId == null) return List.of();
        return List.of("-Xms512M", "-Xmx2048M", "-XX:+UseG1GC");
    }

    public boolean isReady(String instanceId) {
        if (instanceId == null) return false;
        // True once prepare has succeeded for the id; an id never prepared gives false.
        return lastPreparations.containsKey(instanceId);
    }

    public long getLastPreparation(String instanceId) {
        if (instanceId == null) return -1;
        // -1 means the id was never prepared.
        return lastPreparations.getOrDefault(instanceId, -1L);
    }
}
