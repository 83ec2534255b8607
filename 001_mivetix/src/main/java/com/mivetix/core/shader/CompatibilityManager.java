package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages shader compatibility validation across supported Minecraft versions.
 */
public class CompatibilityManager {
    private static final Logger log = LoggerFactory.getLogger(CompatibilityManager.class);

    /**
     * Supported versions per shader. Each list is immutable and is replaced whole by compute,
     * never edited in place.
     */
    private final ConcurrentMap<String, List<String>> shaderMCVersions = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Map<String, Boolean>> compatibilityOverrides = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Map<String, Object>> recommendedSettings = new ConcurrentHashMap<>();

    /**
     * Validate if a shader is compatible with the given Minecraft version.
     *
     * @param shaderId the shader identifier
     * @param mcVersion the Minecraft version
     * @return compatibility check result
     */
    public CompatibilityResult validate(String shaderId, String mcVersion) {
        // An unknown shader gets an empty list and map, so it fails validation with one issue
        // unless an override exists.
        List<String> versions = shaderMCVersions.getOrDefault(shaderId, List.of());
        Map<String, Boolean> overrides = compatibilityOverrides.getOrDefault(shaderId, Map.of());

        // An override wins over the version list. Its result never carries issues, even when it
        // says incompatible.
        if (overrides.containsKey(mcVersion)) {
            boolean compatible = overrides.get(mcVersion);
            return new CompatibilityResult(shaderId, mcVersion, compatible, List.of());
        }

        // The match is on the exact string, so "1.20" does not match "1.20.1".
        boolean compatible = versions.contains(mcVersion);
        List<String> issues = compatible ? List.of() : List.of("Unsupported Minecraft version: " + mcVersion);
        return new CompatibilityResult(shaderId, mcVersion, compatible, issues);
    }

    /**
     * Check for conflicts with other shaders.
     *
     * @param shaderId the shader identifier
     * @return list of detected conflicts
     */
    public List<ConflictInfo> checkConflicts(String shaderId) {
        // No conflict detection is performed; always empty
        return List.of();
    }

    /**
     * Get compatible Minecraft versions for a shader.
     *
     * @param shaderId the shader identifier
     * @return list of compatible versions
     */
    public List<String> getCompatibleMCVersions(String shaderId) {
        return shaderMCVersions.getOrDefault(shaderId, List.of());
    }

    /**
     * Get recommended settings for a shader.
     *
     * @param shaderId the shader identifier
     * @return map of recommended settings
     */
    public Map<String, Object> getRecommendedSettings(String shaderId) {
        return recommendedSettings.getOrDefault(shaderId, Map.of());
    }

    /**
     * Add a compatibility override.
     *
     * @param shaderId the shader identifier
     * @param mcVersion the Minecraft version
     * @param compatible whether it should be considered compatible
     */
    public void addCompatibilityOverride(String shaderId, String mcVersion, boolean compatible) {
        compatibilityOverrides
                .compute(shaderId, (k, v) -> {
                    // Builds a new map instead of mutating the old one, so a map already read by
                    // validate is not changed under it.
                    ConcurrentHashMap<String, Boolean> map = v == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(v);
                    map.put(mcVersion, compatible);
                    return map;
                });

        // A compatible override also lists the version as supported; an incompatible one removes
        // it. validate still decides by the override for that version.
        shaderMCVersions.compute(shaderId, (k, v) -> {
            if (!compatible) {
                return v == null ? null : v.stream().filter(s -> !s.equals(mcVersion)).toList();
            }
            if (v == null) {
                return List.of(mcVersion);
            }
            if (!v.contains(mcVersion)) {
                ArrayList<String> newList = new ArrayList<>(v);
                newList.add(mcVersion);
                // Stays immutable to match the List.of branch. A null shaderId or mcVersion throws
                // NullPointerException in these ConcurrentHashMap calls.
                return List.copyOf(newList);
            }
            return v;
        });

        log.info("Compatibility override added for {} on {}: {}", shaderId, mcVersion, compatible);
    }
}
