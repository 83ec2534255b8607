/*
 * Keeps shader presets in a map keyed by generated ID and graphics profiles in a map keyed by
 * name, both concurrent maps shared by every method. The constructor and resetToDefaults fill the
 * profiles with four builtin ones, each holding a single default preset that lives only inside its
 * profile and never in the presets map. Presets enter that map through createPreset or
 * importPresets and can then be applied, which enables their shader in the library, or linked into
 * profiles, or written out as JSON by exportPresets.
 */
package com.mivetix.modules.shader.preset;

import com.mivetix.modules.shader.library.ShaderLibrary;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages shader presets and graphics profiles.
 *
 * <p>Provides:
 * <ul>
 *   <li>Preset creation and deletion</li>
 *   <li>Builtin graphics profiles (maximum quality, balanced, maximum FPS, power saving) and custom profiles</li>
 *   <li>JSON preset export and a basic preset import</li>
 * </ul>
 */
public final class PresetManager {

    /**
     * A shader preset represents a complete rendering configuration.
     */
    public record ShaderPreset(
        String id,
        String name,
        String shaderId,
        Map<String, Object> settings,
        boolean isDefault
    ) {}

    /**
     * A graphics profile bundles multiple settings together.
     */
    public record GraphicsProfile(
        String name,
        List<ShaderPreset> presets,
        int targetFps,
        int quality
    ) {
        /**
         * Returns a new profile with the other fields unchanged, holding an unmodifiable copy of
         * the given list so later edits to the caller's list do not reach the profile.
         */
        public GraphicsProfile withPresets(List<ShaderPreset> newPresets) {
            return new GraphicsProfile(name, Collections.unmodifiableList(new ArrayList<>(newPresets)), targetFps, quality);
        }
    }

    /**
     * Used only by applyPreset to look up and enable shaders.
     */
    private final ShaderLibrary library;
    /**
     * Keyed by the preset's own id, so createPreset and importPresets can never overwrite each
     * other's entries unless two generated IDs match.
     */
    private final Map<String, ShaderPreset> presets = new ConcurrentHashMap<>();
    /**
     * Keyed by profile name; createProfile with an existing name, builtin ones included, replaces
     * that entry.
     */
    private final Map<String, GraphicsProfile> profiles = new ConcurrentHashMap<>();

    public PresetManager(ShaderLibrary library) {
        this.library = library;
        initializeBuiltinProfiles();
    }

    /**
     * Builds four setting maps with the same ten keys, wraps each in a default preset with an
     * empty shaderId so applying it would enable no shader, and registers one profile per preset.
     * Target FPS and quality run from 30/100 for maximum quality down to 30/20 for power saving.
     */
    private void initializeBuiltinProfiles() {
        // Maximum Quality
        Map<String, Object> maxQualitySettings = new LinkedHashMap<>();
        maxQualitySettings.put("renderDistance", 32);
        maxQualitySettings.put("shadows", "max");
        maxQualitySettings.put("particles", "all");
        maxQualitySettings.put("clouds", "fancy");
        maxQualitySettings.put("fog", true);
        maxQualitySettings.put("antialiasing", 8);
        maxQualitySettings.put("anisotropic", 16);
        maxQualitySettings.put("mipmap", 4);
        maxQualitySettings.put("vsync", true);
        maxQualitySettings.put("brightness", 50);

        // Balanced
        Map<String, Object> balancedSettings = new LinkedHashMap<>();
        balancedSettings.put("renderDistance", 12);
        balancedSettings.put("shadows", "medium");
        balancedSettings.put("particles", "decreased");
        balancedSettings.put("clouds", "fast");
        balancedSettings.put("fog", true);
        balancedSettings.put("antialiasing", 4);
        balancedSettings.put("anisotropic", 8);
        balancedSettings.put("mipmap", 2);
        balancedSettings.put("vsync", true);
        balancedSettings.put("brightness", 60);

        // Maximum FPS
        Map<String, Object> maxFpsSettings = new LinkedHashMap<>();
        maxFpsSettings.put("renderDistance", 8);
        maxFpsSettings.put("shadows", "off");
        maxFpsSettings.put("particles", "minimal");
        maxFpsSettings.put("clouds", "off");
        maxFpsSettings.put("fog", false);
        maxFpsSettings.put("antialiasing", 0);
        maxFpsSettings.put("anisotropic", 0);
        maxFpsSettings.put("mipmap", 0);
        maxFpsSettings.put("vsync", false);
        maxFpsSettings.put("brightness", 70);

        // Power Saving
        Map<String, Object> powerSavingSettings = new LinkedHashMap<>();
        powerSavingSettings.put("renderDistance", 6);
        powerSavingSettings.put("shadows", "off");
        powerSavingSettings.put("particles", "minimal");
        powerSavingSettings.put("clouds", "off");
        powerSavingSettings.put("fog", false);
        powerSavingSettings.put("antialiasing", 0);
        powerSavingSettings.put("anisotropic", 0);
        powerSavingSettings.put("mipmap", 0);
        powerSavingSettings.put("vsync", true);
        powerSavingSettings.put("brightness", 50);

        // Each call draws a fresh ID, so after resetToDefaults the builtin presets carry new IDs.
        ShaderPreset maxQualityPreset = new ShaderPreset(
            generateId(), "Maximum Quality", "", maxQualitySettings, true);
        ShaderPreset balancedPreset = new ShaderPreset(
            generateId(), "Balanced", "", balancedSettings, true);
        ShaderPreset maxFpsPreset = new ShaderPreset(
            generateId(), "Maximum FPS", "", maxFpsSettings, true);
        ShaderPreset powerSavingPreset = new ShaderPreset(
            generateId(), "Power Saving", "", powerSavingSettings, true);

        profiles.put("MAXIMUM_QUALITY", new GraphicsProfile("MAXIMUM_QUALITY",
            List.of(maxQualityPreset), 30, 100));
        profiles.put("BALANCED", new GraphicsProfile("BALANCED",
            List.of(balancedPreset), 60, 70));
        profiles.put("MAXIMUM_FPS", new GraphicsProfile("MAXIMUM_FPS",
            List.of(maxFpsPreset), 144, 30));
        profiles.put("POWER_SAVING", new GraphicsProfile("POWER_SAVING",
            List.of(powerSavingPreset), 30, 20));
    }

    /**
     * Creates a new preset.
     */
    public ShaderPreset createPreset(String name, String shaderId, Map<String, Object> settings) {
        // The preset is stored under this ID, which is what applyPreset, deletePreset, getPreset
        // and addPresetToProfile take.
        String id = generateId();
        ShaderPreset preset = new ShaderPreset(
            id, name, shaderId, Collections.unmodifiableMap(new LinkedHashMap<>(settings)), false);
        presets.put(id, preset);
        return preset;
    }

    /**
     * Applies a preset by ID.
     */
    public boolean applyPreset(String id) {
        // Only presets in the presets map can be applied; builtin presets sit inside profiles and
        // are not found here.
        ShaderPreset preset = presets.get(id);
        if (preset == null) return false;

        // Enable the associated shader, if any
        if (preset.shaderId() != null && !preset.shaderId().isEmpty()) {
            // Returns true whenever the preset exists, even if its shader is not in the library
            // and nothing is enabled.
            library.get(preset.shaderId()).ifPresent(s -> library.enable(s.id()));
        }

        return true;
    }

    /**
     * Deletes a preset (cannot delete default presets).
     */
    public boolean deletePreset(String id) {
        // Removes first and restores the entry if it is marked default, so the result is true only
        // when a non-default preset was actually removed; an unknown id gives false.
        ShaderPreset preset = presets.remove(id);
        if (preset != null && preset.isDefault()) {
            presets.put(id, preset); // Put it back
        }
        return preset != null && !preset.isDefault();
    }

    /**
     * Returns all presets, sorted by name.
     */
    public List<ShaderPreset> getPresets() {
        // Copies the values so the sort does not touch the map; builtin profile presets are not
        // included.
        List<ShaderPreset> all = new ArrayList<>(presets.values());
        all.sort(Comparator.comparing(ShaderPreset::name));
        return Collections.unmodifiableList(all);
    }

    /**
     * Returns a preset by ID.
     */
    public Optional<ShaderPreset> getPreset(String id) {
        return Optional.ofNullable(presets.get(id));
    }

    /**
     * Creates a custom graphics profile.
     */
    public GraphicsProfile createProfile(String name, int targetFps) {
        // A new profile starts with no presets and a fixed quality of 50.
        GraphicsProfile profile = new GraphicsProfile(name, List.of(), targetFps, 50);
        profiles.put(name, profile);
        return profile;
    }

    /**
     * Returns all graphics profiles.
     */
    public List<GraphicsProfile> getProfiles() {
        // Order follows the concurrent map's iteration and is not sorted, unlike getPresets.
        return Collections.unmodifiableList(new ArrayList<>(profiles.values()));
    }

    /**
     * Returns a profile by name.
     */
    public Optional<GraphicsProfile> getProfile(String profileName) {
        return Optional.ofNullable(profiles.get(profileName));
    }

    /**
     * Adds a preset to a profile.
     */
    public void addPresetToProfile(String profileName, String presetId) {
        // If either lookup fails the call does nothing and reports nothing; the same preset may be
        // added more than once.
        ShaderPreset preset = presets.get(presetId);
        GraphicsProfile profile = profiles.get(profileName);
        if (preset != null && profile != null) {
            List<ShaderPreset> updated = new ArrayList<>(profile.presets());
            updated.add(preset);
            // Replaces the whole profile record, because the preset list inside a profile cannot
            // be modified in place.
            profiles.put(profileName, profile.withPresets(updated));
        }
    }

    /**
     * Exports all presets to a JSON file.
     */
    public void exportPresets(Path file) {
        // Builds the JSON by hand; every string goes through escapeJson and commas are written
        // only between items.
        StringBuilder json = new StringBuilder();
        json.append("{\n  \"presets\": [\n");

        // Presets come out in map iteration order, not sorted by name like getPresets.
        List<ShaderPreset> allPresets = new ArrayList<>(presets.values());
        for (int i = 0; i < allPresets.size(); i++) {
            ShaderPreset p = allPresets.get(i);
            json.append("    {\n");
            json.append("      \"id\": \"").append(escapeJson(p.id())).append("\",\n");
            json.append("      \"name\": \"").append(escapeJson(p.name())).append("\",\n");
            json.append("      \"shaderId\": \"").append(escapeJson(p.shaderId())).append("\",\n");
            // isDefault is written as a bare JSON boolean, while every settings value below is
            // quoted.
            json.append("      \"isDefault\": ").append(p.isDefault()).append(",\n");
            json.append("      \"settings\": {\n");

            Map<String, Object> settings = p.settings();
            List<String> keys = new ArrayList<>(settings.keySet());
            for (int j = 0; j < keys.size(); j++) {
                String key = keys.get(j);
                Object value = settings.get(key);
                // Values are turned into strings with String.valueOf, so a setting of 32 is
                // written as "32" and true as "true"; the file keeps no number or boolean types.
                json.append("        \"").append(escapeJson(key))
                    .append("\": \"").append(escapeJson(String.valueOf(value))).append("\"");
                // With three keys, indexes 0 and 1 get a trailing comma and index 2 does not,
                // keeping the object valid JSON.
                if (j < keys.size() - 1) json.append(",");
                json.append("\n");
            }

            json.append("      }\n");
            json.append("    }");
            // Same separator rule for preset objects; with no presets the array is empty.
            if (i < allPresets.size() - 1) json.append(",");
            json.append("\n");
        }

        json.append("  ]\n}");

        try {
            // Writes the whole document in one call, creating or replacing the file.
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            // Write failures are rethrown as unchecked exceptions, so callers can detect
            // them.
            throw new UncheckedIOException("[PresetManager] Export failed: " + e.getMessage(), e);
        }
    }

    /**
     * Imports from a file: if it looks like a preset export, adds one preset with default settings.
     */
    public void importPresets(Path file) {
        try {
            // The whole file is read into memory before the check.
            String content = Files.readString(file);
            // A file counts as an export if it contains the quoted keys "id" and "name" anywhere;
            // otherwise nothing is added and no error is raised.
            if (content.contains("\"id\"") && content.contains("\"name\"")) {
                // The file's contents are not parsed; a placeholder preset is created
                Map<String, Object> defaultSettings = Map.of(
                    "renderDistance", 12,
                    "shadows", "medium",
                    "particles", "decreased",
                    "clouds", "fast",
                    "fog", true,
                    "antialiasing", 4,
                    "anisotropic", 8,
                    "mipmap", 2,
                    "vsync", true,
                    "brightness", 50
                );
                // Each successful import adds one more preset with a new ID, so importing the same
                // file twice yields two presets.
                ShaderPreset imported = new ShaderPreset(generateId(), "Imported Preset", "", defaultSettings, false);
                presets.put(imported.id(), imported);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("[PresetManager] Import failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the number of presets.
     */
    public int getPresetCount() {
        return presets.size();
    }

    /**
     * Returns the number of profiles.
     */
    public int getProfileCount() {
        return profiles.size();
    }

    /**
     * Removes all presets and profiles and restores the builtin profiles.
     */
    public void resetToDefaults() {
        // Custom presets and profiles are discarded, not kept alongside the restored builtins.
        presets.clear();
        profiles.clear();
        initializeBuiltinProfiles();
    }

    private String generateId() {
        // Keeps the first 12 characters of a random UUID string: eight hex digits, the hyphen and
        // three more hex digits.
        return UUID.randomUUID().toString().substring(0, 12);
    }

    private String escapeJson(String s) {
        // A null field, such as a preset created with a null shaderId, is written as an empty
        // string.
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would itself be doubled.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
