/*
 * Decides whether a shader from the library can run on given hardware by comparing its feature
 * names against two static tables of per-feature minimum OpenGL versions and VRAM sizes.
 * checkCompatibility keeps only recognised features, parses the OpenGL string once through
 * parseGlVersion, and sorts each shortfall into blocking issues or softer warnings. It also marks
 * the failing features as unavailable before building a CompatibilityResult. The other methods
 * work alongside it: Minecraft version matching, conflict detection from features two shaders
 * share, tier-based alternatives drawn from the library, and a per-shader version matrix. The
 * library is read only by suggestAlternatives and getCompatibilityMatrix.
 */
package com.mivetix.modules.shader.compat;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.modules.shader.library.ShaderLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks shader compatibility against available hardware, OpenGL version,
 * VRAM, and known conflict patterns.
 */
public final class CompatibilityChecker {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final Set<String> KNOWN_FEATURES = Set.of(
            "ssao", "bloom", "shadows", "reflections", "pbr",
            "volumetric", "motionblur", "dof", "godrays",
            "lensflare", "ssr", "parallax", "watercaustics",
            "colorgrading", "tonemapping", "ambientocclusion",
            "specular", "subsurface", "emissive"
    );

    /**
     * Minimum versions are kept as strings and parsed with parseGlVersion at each lookup. A
     * feature missing here falls back to "2.1" in checkCompatibility but to "0.0" in
     * areFeaturesCompatible.
     */
    private static final Map<String, String> FEATURE_MIN_GL = new LinkedHashMap<>();
    /**
     * Minimum VRAM in MB; features with no entry are never checked against memory.
     */
    private static final Map<String, Long> FEATURE_MIN_VRAM_MB = new LinkedHashMap<>();

    static {
        FEATURE_MIN_GL.put("ssao", "3.3");
        FEATURE_MIN_GL.put("bloom", "2.1");
        FEATURE_MIN_GL.put("shadows", "3.0");
        FEATURE_MIN_GL.put("reflections", "3.3");
        FEATURE_MIN_GL.put("pbr", "4.3");
        FEATURE_MIN_GL.put("volumetric", "4.0");
        FEATURE_MIN_GL.put("motionblur", "3.0");
        FEATURE_MIN_GL.put("dof", "3.3");
        FEATURE_MIN_GL.put("ssr", "4.3");
        FEATURE_MIN_GL.put("godrays", "4.0");
        FEATURE_MIN_GL.put("lensflare", "2.1");
        FEATURE_MIN_GL.put("parallax", "4.0");
        FEATURE_MIN_GL.put("watercaustics", "4.3");

        FEATURE_MIN_VRAM_MB.put("ssao", 512L);
        FEATURE_MIN_VRAM_MB.put("shadows", 1024L);
        FEATURE_MIN_VRAM_MB.put("reflections", 1536L);
        FEATURE_MIN_VRAM_MB.put("pbr", 2048L);
        FEATURE_MIN_VRAM_MB.put("volumetric", 2048L);
        FEATURE_MIN_VRAM_MB.put("motionblur", 256L);
        FEATURE_MIN_VRAM_MB.put("dof", 512L);
        FEATURE_MIN_VRAM_MB.put("ssr", 3072L);
        FEATURE_MIN_VRAM_MB.put("godrays", 1536L);
    }

    // -----------------------------------------------------------------------
    // Types
    // -----------------------------------------------------------------------

    /**
     * Result of a compatibility check.
     */
    public record CompatibilityResult(
            boolean compatible,
            List<String> issues,
            List<String> warnings,
            List<String> requiredFeatures,
            List<String> unavailableFeatures
    ) {
        /**
         * Issues, warnings and unavailable features are all empty here, so warnings gathered
         * during a check that passes are not carried into the result.
         */
        public static CompatibilityResult compatible(List<String> requiredFeatures) {
            return new CompatibilityResult(true, List.of(), List.of(), requiredFeatures, List.of());
        }

        /**
         * The lists are stored as passed in; checkCompatibility hands over its own ArrayLists.
         */
        public static CompatibilityResult incompatible(
                List<String> issues, List<String> warnings,
                List<String> requiredFeatures, List<String> unavailableFeatures) {
            return new CompatibilityResult(false, issues, warnings, requiredFeatures, unavailableFeatures);
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final ShaderLibrary library;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public CompatibilityChecker(ShaderLibrary library) {
        this.library = library;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Checks if a shader is compatible with the given hardware.
     */
    public CompatibilityResult checkCompatibility(ShaderLibrary.ShaderEntry shader, HardwareInfo hardware) {
        List<String> issues = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Only names in KNOWN_FEATURES survive, so every later per-feature check ignores any other
        // feature name.
        List<String> requiredFeatures = getRequiredFeatures(shader);
        List<String> unavailableFeatures = new ArrayList<>();

        // Check OpenGL version
        String glVersion = hardware.openGlVersion();
        double parsedGl = parseGlVersion(glVersion);
        // Null, empty, "Unknown" and unparseable strings become 4.6, so this issue appears only
        // for a version that actually parses lower, such as "2.0".
        if (parsedGl < 2.1) {
            issues.add("OpenGL version " + glVersion + " is too old. Minimum 2.1 required.");
        }

        // Check individual features
        for (String feature : requiredFeatures) {
            // Features without a table entry default to 2.1, so they fail only when the global
            // minimum above has failed as well.
            String minGl = FEATURE_MIN_GL.getOrDefault(feature, "2.1");
            double minGlVersion = parseGlVersion(minGl);
            // A parsed version of zero or less skips the check. Example: "3.3.0 Mesa" parses to
            // 3.3, and "ssr" needs 4.3, so it is marked unavailable and reported as an issue.
            if (parsedGl < minGlVersion && parsedGl > 0) {
                unavailableFeatures.add(feature);
                issues.add("Feature '" + feature + "' requires OpenGL " + minGl + " (current: " + glVersion + ")");
            }

            Long minVram = FEATURE_MIN_VRAM_MB.get(feature);
            // A VRAM shortfall only yields a warning message, yet it still adds the feature to
            // unavailable, and that alone makes the result incompatible. Example: with 2048 MB,
            // "ssr" (3072) fails, while "pbr" (2048) passes because the test is strictly less
            // than.
            if (minVram != null && hardware.gpuMemoryMb() < minVram && hardware.gpuMemoryMb() > 0) {
                // Keeps a feature listed once when it fails both the OpenGL and VRAM checks.
                if (!unavailableFeatures.contains(feature)) {
                    unavailableFeatures.add(feature);
                }
                warnings.add("Feature '" + feature + "' may need " + minVram
                        + "MB VRAM (available: " + hardware.gpuMemoryMb() + "MB)");
            }
        }

        // Check general VRAM
        if (hardware.gpuMemoryMb() < 256 && hardware.gpuMemoryMb() > 0) {
            // Applies regardless of the shader's features; a memory value of zero or less skips
            // it.
            issues.add("Low VRAM (" + hardware.gpuMemoryMb() + "MB). Most shaders will not run well.");
        }

        // Check if hardware is too low-end
        if (hardware.isLowEnd()) {
            // Only a warning, so it never changes the compatible flag.
            warnings.add("Low-end hardware detected. Shaders may cause significant performance impact.");
        }

        // Warnings alone never make a result incompatible.
        if (issues.isEmpty() && unavailableFeatures.isEmpty()) {
            return CompatibilityResult.compatible(requiredFeatures);
        }
        return CompatibilityResult.incompatible(issues, warnings, requiredFeatures, unavailableFeatures);
    }

    /**
     * Checks if a shader supports the given Minecraft version.
     */
    public boolean checkVersionSupport(ShaderLibrary.ShaderEntry shader, String mcVersion) {
        if (shader.supportedVersions().isEmpty()) return true; // no version info = assume compatible
        // An entry matches its own version and the versions under it, by whole dot-separated
        // parts: an entry "1.20" matches "1.20.4", while "1.2" matches neither "1.21" nor "1".
        return shader.supportedVersions().stream()
                .anyMatch(v -> mcVersion.startsWith(v + ".") || v.equals(mcVersion));
    }

    /**
     * Returns the list of features required by the shader.
     */
    public List<String> getRequiredFeatures(ShaderLibrary.ShaderEntry shader) {
        // Keeps the shader's feature order and any duplicate names it contains.
        return shader.features().stream()
                .filter(KNOWN_FEATURES::contains)
                .toList();
    }

    /**
     * Detects conflicts between two shaders based on the features both provide.
     */
    public List<String> detectConflicts(ShaderLibrary.ShaderEntry a, ShaderLibrary.ShaderEntry b) {
        List<String> conflicts = new ArrayList<>();
        Set<String> featuresA = new HashSet<>(a.features());
        Set<String> featuresB = new HashSet<>(b.features());

        // Features provided by both shaders
        Set<String> overlap = new HashSet<>(featuresA);
        // Matching is exact and case-sensitive; the sets drop repeated names within one shader.
        overlap.retainAll(featuresB);

        if (overlap.contains("shadows")) {
            conflicts.add("Both shaders provide shadows; may cause rendering artifacts");
        }
        if (overlap.contains("ssao")) {
            conflicts.add("Both shaders provide SSAO; combined may over-darken scenes");
        }
        if (overlap.contains("bloom")) {
            conflicts.add("Both shaders provide bloom; may cause excessive brightness");
        }
        if (overlap.contains("volumetric")) {
            conflicts.add("Both shaders provide volumetric lighting; doubled effect may look incorrect");
        }
        if (overlap.contains("pbr")) {
            conflicts.add("Both shaders provide PBR; may cause incorrect material rendering");
        }

        // Generic conflict for any duplicate
        for (String feature : overlap) {
            // A shared feature gets a generic line only when its name does not already appear in a
            // lowercased message. Example: an overlap of {bloom, dof} gives the bloom message plus
            // "Conflicting feature: dof". Generic lines follow HashSet iteration order.
            if (!conflicts.stream().anyMatch(c -> c.toLowerCase().contains(feature))) {
                conflicts.add("Conflicting feature: " + feature);
            }
        }

        return conflicts;
    }

    /**
     * Suggests alternative shaders that are likely to perform better on the given hardware.
     */
    public List<ShaderLibrary.ShaderEntry> suggestAlternatives(
            ShaderLibrary.ShaderEntry shader, HardwareInfo hardware) {
        List<ShaderLibrary.ShaderEntry> alternatives = new ArrayList<>();
        List<ShaderLibrary.ShaderEntry> all = library.getAll();

        // Low-end hardware gets other shaders with at most three features and neither pbr nor
        // volumetric. Mid-tier gets up to five features without pbr. High-end leaves the list
        // empty and drops straight to the fallback below.
        if (hardware.isLowEnd()) {
            // Suggest lightweight shaders (fewer features)
            alternatives = all.stream()
                    .filter(e -> !e.id().equals(shader.id()))
                    .filter(e -> e.features().size() <= 3)
                    .filter(e -> !e.features().contains("pbr") && !e.features().contains("volumetric"))
                    .collect(Collectors.toCollection(ArrayList::new));
        } else if (!hardware.isHighEnd()) {
            // Suggest mid-tier shaders
            alternatives = all.stream()
                    .filter(e -> !e.id().equals(shader.id()))
                    .filter(e -> e.features().size() <= 5)
                    .filter(e -> !e.features().contains("pbr"))
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        // Takes the first three other shaders in library order. This can still be empty if the
        // library holds only this shader.
        if (alternatives.isEmpty()) {
            // Just suggest any shader that isn't this one
            alternatives = all.stream()
                    .filter(e -> !e.id().equals(shader.id()))
                    .limit(3)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        return Collections.unmodifiableList(alternatives);
    }

    /**
     * Returns a matrix mapping each indexed shader to its supported Minecraft versions,
     * defaulting to 1.20 and 1.21 when none are listed.
     */
    public Map<String, List<String>> getCompatibilityMatrix() {
        Map<String, List<String>> matrix = new LinkedHashMap<>();
        for (ShaderLibrary.ShaderEntry entry : library.getAll()) {
            // When a shader lists versions, they are put into the map as the entry returns them.
            matrix.put(entry.id(), entry.supportedVersions().isEmpty()
                    ? List.of("1.20", "1.21")
                    : entry.supportedVersions());
        }
        // Only the outer map is wrapped as unmodifiable; the inner lists are the ones placed
        // above.
        return Collections.unmodifiableMap(matrix);
    }

    /**
     * Checks if a list of features are all supported by the given hardware.
     */
    public boolean areFeaturesCompatible(List<String> features, HardwareInfo hardware) {
        String glVersion = hardware.openGlVersion();
        double parsedGl = parseGlVersion(glVersion);
        long vram = hardware.gpuMemoryMb();

        for (String feature : features) {
            // Unlike checkCompatibility, the input is not filtered to known features. Unlisted
            // features pass the OpenGL test through the "0.0" default, and there is no global 2.1
            // or 256 MB check.
            String minGl = FEATURE_MIN_GL.getOrDefault(feature, "0.0");
            if (parsedGl < parseGlVersion(minGl) && parsedGl > 0) return false;

            Long minVram = FEATURE_MIN_VRAM_MB.get(feature);
            // Returns on the first failing feature; an empty feature list returns true.
            if (minVram != null && vram < minVram && vram > 0) return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    /**
     * Parses an OpenGL version string like "4.6.0 NVIDIA 537.58" into a double like 4.6.
     */
    private double parseGlVersion(String version) {
        if (version == null || version.equals("Unknown") || version.isEmpty()) {
            // 4.6 is at or above every minimum in FEATURE_MIN_GL, so an unknown version never
            // fails an OpenGL check.
            return 4.6; // Assume modern hardware if unknown
        }
        try {
            // Extract first number sequence
            String cleaned = version.replaceAll("[^0-9.]", " ").trim();
            String[] parts = cleaned.split("\\s+");
            if (parts.length > 0) {
                // Keep only major.minor so strings like "3.3.0" parse
                String[] nums = parts[0].split("\\.");
                // "4.6.0" splits into ["4","6","0"] and is rebuilt as "4.6", which parses to 4.6.
                if (nums.length > 1) {
                    return Double.parseDouble(nums[0] + "." + nums[1]);
                }
                // If no digits were present, the token is empty and parseDouble throws, which
                // leads to the fallback below.
                return Double.parseDouble(parts[0]);
            }
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            // Any string that cannot be parsed is treated like an unknown version.
            return 4.6;
        }
    }
}
