package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages shader profiles, presets, and state tracking.
 */
public class ShaderProfileManager {
    private static final Logger log = LoggerFactory.getLogger(ShaderProfileManager.class);

    /**
     * Keyed by generated id, not by name, so several profiles may share a name.
     */
    private final ConcurrentMap<String, ShaderProfile> profiles = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Preset> presets = new ConcurrentHashMap<>();
    /**
     * Duplicates are ignored. Every add or remove copies the set, which suits frequent isActive
     * reads over rare changes.
     */
    private final Set<String> activeShaders = new CopyOnWriteArraySet<>();

    /**
     * Create a new shader profile.
     *
     * @param name the profile name
     * @return the created profile
     */
    public ShaderProfile createProfile(String name) {
        String id = UUID.randomUUID().toString();
        // A new profile is bound to no shader and starts with empty settings.
        ShaderProfile profile = new ShaderProfile(id, name, null, Map.of(), System.currentTimeMillis());
        profiles.put(id, profile);
        log.info("Created shader profile: {} ({})", name, id);
        return profile;
    }

    /**
     * Get a profile by ID.
     *
     * @param profileId the profile identifier
     * @return the profile or null
     */
    public ShaderProfile getProfile(String profileId) {
        return profiles.get(profileId);
    }

    /**
     * Get all profiles.
     *
     * @return list of all profiles
     */
    public List<ShaderProfile> getAllProfiles() {
        // Snapshot of the values. Order is unspecified because the source is a hash map.
        return List.copyOf(profiles.values());
    }

    /**
     * Delete a profile.
     *
     * @param profileId the profile identifier
     * @return true if deleted
     */
    public boolean deleteProfile(String profileId) {
        return profiles.remove(profileId) != null;
    }

    /**
     * Apply a profile to a shader.
     *
     * @param profileId the profile identifier
     * @param shaderId the shader identifier
     */
    public void applyProfile(String profileId, String shaderId) {
        // An unknown profile id is ignored with no signal to the caller.
        // Replace the stored profile with a copy bound to the shader
        ShaderProfile updated = profiles.computeIfPresent(profileId, (key, existing) ->
                new ShaderProfile(existing.id(), existing.name(), shaderId, existing.settings(), existing.createdAt()));
        if (updated != null) {
            log.info("Applied profile {} to shader {}", profileId, shaderId);
        }
    }

    /**
     * Add a preset.
     *
     * @param name the preset name
     * @param settings the preset settings
     */
    public void addPreset(String name, Map<String, Object> settings) {
        // A null name is dropped silently. A repeated name replaces the earlier preset.
        if (name == null) {
            return;
        }
        // Copying detaches the preset from the caller's map. Map.copyOf throws on null keys or
        // values.
        presets.put(name, new Preset(name, settings == null ? Map.of() : Map.copyOf(settings)));
    }

    /**
     * Get all presets.
     *
     * @return list of all presets
     */
    public List<Preset> getPresets() {
        return List.copyOf(presets.values());
    }

    /**
     * Mark a shader as active.
     *
     * @param shaderId the shader identifier
     */
    public void activate(String shaderId) {
        activeShaders.add(shaderId);
        log.info("Activated shader: {}", shaderId);
    }

    /**
     * Mark a shader as inactive.
     *
     * @param shaderId the shader identifier
     */
    public void deactivate(String shaderId) {
        activeShaders.remove(shaderId);
        log.info("Deactivated shader: {}", shaderId);
    }

    /**
     * Check if a shader is currently active.
     *
     * @param shaderId the shader identifier
     * @return true if active
     */
    public boolean isActive(String shaderId) {
        return activeShaders.contains(shaderId);
    }
}
