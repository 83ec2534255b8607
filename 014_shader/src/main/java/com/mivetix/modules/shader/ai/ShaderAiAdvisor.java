/*
 * Gives shader advice from fixed local rules instead of an external service. Hardware is sorted
 * into one of four tiers by GPU memory, CPU cores and RAM thresholds. That tier drives the shader
 * recommendations, the suggested settings and the quality report. Heavy features are found by
 * matching a shader's feature flags against a fixed static map, which also supplies the
 * explanation texts. The only state is the library reference and that map, which is filled once at
 * class load.
 */
package com.mivetix.modules.shader.ai;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.modules.shader.library.ShaderLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI-based shader recommendation and settings optimization engine.
 * Local heuristic-based analysis (no external AI API required).
 */
public final class ShaderAiAdvisor {

    /**
     * Only recommendShader reads the library; the other methods work from the entry or hardware
     * they are given.
     */
    private final ShaderLibrary library;

    /**
     * Hardware tier classification for recommendation heuristics.
     */
    public enum HardwareTier {
        LOW,
        MID,
        HIGH,
        ULTRA;

        /**
         * A tier needs all three thresholds at once, and tiers are tried from the top down.
         * Example: 8192 MB GPU, 16 cores and 16384 MB RAM fails ULTRA on GPU memory and meets
         * HIGH. Example: 16384 MB GPU, 16 cores and 8192 MB RAM fails ULTRA and HIGH on RAM and
         * lands in MID. Unknown (null) hardware counts as MID.
         */
        public static HardwareTier fromHardware(HardwareInfo hw) {
            if (hw == null) return MID;

            if (hw.gpuMemoryMb() >= 12_288 && hw.cpuCores() >= 12 && hw.totalRamMb() >= 32_768) {
                return ULTRA;
            } else if (hw.gpuMemoryMb() >= 6_144 && hw.cpuCores() >= 8 && hw.totalRamMb() >= 16_384) {
                return HIGH;
            } else if (hw.gpuMemoryMb() >= 2_048 && hw.cpuCores() >= 4 && hw.totalRamMb() >= 8_192) {
                return MID;
            } else {
                return LOW;
            }
        }
    }

    // ---- Heavy feature patterns mapped to shader feature flags ----
    private static final Map<String, String> HEAVY_OPTIONS = new LinkedHashMap<>();

    static {
        HEAVY_OPTIONS.put("shadows", "Dynamic shadow mapping consumes significant GPU time per frame");
        HEAVY_OPTIONS.put("pbr", "Physically-Based Rendering requires high-end GPU for real-time calculations");
        HEAVY_OPTIONS.put("volumetric", "Volumetric lighting traces rays through volumes; very GPU-intensive");
        HEAVY_OPTIONS.put("ssr", "Screen-Space Reflections require additional render passes");
        HEAVY_OPTIONS.put("ssao", "Screen-Space Ambient Occlusion adds per-pixel sampling overhead");
        HEAVY_OPTIONS.put("motionblur", "Motion blur requires velocity buffer and composite pass");
        HEAVY_OPTIONS.put("dof", "Depth of Field needs blurred render target and depth-aware composite");
        HEAVY_OPTIONS.put("reflections", "Dynamic reflections require environment map updates");
        HEAVY_OPTIONS.put("godrays", "Volumetric god rays need ray-marching step per pixel");
        HEAVY_OPTIONS.put("watercaustics", "Water caustics simulation is compute-intensive");
        HEAVY_OPTIONS.put("parallax", "Parallax occlusion mapping adds per-texel iteration cost");
        HEAVY_OPTIONS.put("emissive", "Emissive lighting requires additional bloom and tone-map passes");
    }

    // ================================================================
    // Constructor
    // ================================================================

    public ShaderAiAdvisor(ShaderLibrary library) {
        this.library = library;
    }

    // ================================================================
    // Public API
    // ================================================================

    /**
     * Recommends up to 5 shader IDs based on detected hardware.
     * Uses heuristics: lighter shaders for low-end, richer for high-end.
     */
    public List<String> recommendShader(HardwareInfo hardware) {
        HardwareTier tier = HardwareTier.fromHardware(hardware);
        // Works on a copy of getAll, so the sorting below never touches what the library returned.
        List<ShaderLibrary.ShaderEntry> candidates = new ArrayList<>(library.getAll());

        // An empty library yields an empty immutable list no matter the tier.
        if (candidates.isEmpty()) {
            return List.of();
        }

        return switch (tier) {
            // LOW allows at most two features and neither of them may be pbr or volumetric.
            // Candidates are ordered fewest features first; the sort is stable, so ties keep
            // library order.
            case LOW -> candidates.stream()
                    .filter(e -> e.features().size() <= 2)
                    .filter(e -> !e.features().contains("pbr") && !e.features().contains("volumetric"))
                    .sorted(Comparator.comparing(e -> e.features().size()))
                    .map(ShaderLibrary.ShaderEntry::id)
                    .limit(3)
                    .toList();

            // MID allows up to five features and no pbr, then takes the three highest-rated.
            case MID -> candidates.stream()
                    .filter(e -> e.features().size() <= 5)
                    .filter(e -> !e.features().contains("pbr"))
                    .sorted(Comparator.comparingInt(ShaderLibrary.ShaderEntry::rating).reversed())
                    .map(ShaderLibrary.ShaderEntry::id)
                    .limit(3)
                    .toList();

            // HIGH only caps the feature count at eight and allows five results. Every tier can
            // return fewer than its limit, down to none, when the filters reject most entries.
            case HIGH -> candidates.stream()
                    .filter(e -> e.features().size() <= 8)
                    .sorted(Comparator.comparingInt(ShaderLibrary.ShaderEntry::rating).reversed())
                    .map(ShaderLibrary.ShaderEntry::id)
                    .limit(5)
                    .toList();

            // ULTRA applies no filter and simply takes the five highest-rated shaders.
            case ULTRA -> candidates.stream()
                    .sorted(Comparator.comparingInt(ShaderLibrary.ShaderEntry::rating).reversed())
                    .map(ShaderLibrary.ShaderEntry::id)
                    .limit(5)
                    .toList();
        };
    }

    /**
     * Suggests optimal settings for a given shader and hardware profile.
     */
    public Map<String, Object> suggestSettings(
            ShaderLibrary.ShaderEntry shader,
            HardwareInfo hardware,
            int targetFps
    ) {
        HardwareTier tier = HardwareTier.fromHardware(hardware);
        Map<String, Object> settings = new LinkedHashMap<>();

        settings.put("targetFps", targetFps);
        settings.put("renderDistance", switch (tier) {
            case LOW -> 8;
            case MID -> 12;
            case HIGH -> 20;
            case ULTRA -> 32;
        });

        settings.put("shadows", switch (tier) {
            case LOW -> "off";
            case MID -> "medium";
            case HIGH -> "high";
            case ULTRA -> "max";
        });

        settings.put("particles", switch (tier) {
            case LOW -> "minimal";
            case MID -> "decreased";
            case HIGH -> "all";
            case ULTRA -> "all";
        });

        settings.put("antialiasing", switch (tier) {
            case LOW -> 0;
            case MID -> 2;
            case HIGH -> 4;
            case ULTRA -> 8;
        });

        settings.put("anisotropic", switch (tier) {
            case LOW -> 0;
            case MID -> 4;
            case HIGH -> 8;
            case ULTRA -> 16;
        });

        settings.put("mipmap", switch (tier) {
            case LOW -> 0;
            case MID -> 2;
            case HIGH -> 3;
            case ULTRA -> 4;
        });

        settings.put("clouds", switch (tier) {
            case LOW -> "off";
            case MID -> "fast";
            default -> "fancy";
        });

        settings.put("fog", tier != HardwareTier.LOW);
        // A target of 60 or below turns vsync on, so 60 gives true and 144 gives false.
        settings.put("vsync", targetFps <= 60);
        settings.put("brightness", 50);

        // HIGH and ULTRA share the final branch and keep all three effects enabled.
        if (tier == HardwareTier.LOW) {
            settings.put("disableBloom", true);
            settings.put("disableDof", true);
            settings.put("disableMotionBlur", true);
        } else if (tier == HardwareTier.MID) {
            settings.put("disableBloom", false);
            settings.put("disableDof", true);
            settings.put("disableMotionBlur", true);
        } else {
            settings.put("disableBloom", false);
            settings.put("disableDof", false);
            settings.put("disableMotionBlur", false);
        }

        // The read-only view keeps insertion order, so keys come out in the order they were put
        // above.
        return Collections.unmodifiableMap(settings);
    }

    /**
     * Identifies heavy features in a shader based on its declared feature flags.
     *
     * @return list of heavy feature names found in the shader
     */
    public List<String> detectHeavyOptions(ShaderLibrary.ShaderEntry shader) {
        // A null shader gives an empty list instead of an exception.
        if (shader == null) return List.of();

        // The result keeps the shader's own feature order, drops duplicates and ignores features
        // not in the map, so ["ssao","fog","ssao"] yields ["ssao"].
        return shader.features().stream()
                .filter(HEAVY_OPTIONS::containsKey)
                .distinct()
                .toList();
    }

    /**
     * Provides human-readable explanations for shader settings.
     * Maps each feature/option in the shader to a description of its impact.
     */
    public Map<String, String> explainSettings(ShaderLibrary.ShaderEntry shader) {
        // The shader is not null-checked here, unlike detectHeavyOptions, so null fails on
        // features().
        Map<String, String> explanations = new LinkedHashMap<>();

        for (String feature : shader.features()) {
            // A feature absent from the map gets a generic text built from its own name.
            String explanation = HEAVY_OPTIONS.getOrDefault(
                    feature,
                    "Custom render feature: " + feature
            );
            explanations.put(feature, explanation);
        }

        // Always include standard shader settings
        explanations.put("renderDistance", "Controls how many chunks are visible. Higher = more GPU/CPU load.");
        explanations.put("shadows", "Shadow quality. Off saves ~15-30% GPU. Max uses shadow maps at full resolution.");
        explanations.put("antialiasing", "Smooths jagged edges. Higher samples = sharper image but more GPU cost.");
        explanations.put("anisotropic", "Improves texture clarity at oblique angles. Setting of 16 has minimal GPU impact.");
        explanations.put("mipmap", "Reduces texture aliasing at distance. Level 4 uses pre-filtered downscaled textures.");
        explanations.put("vsync", "Synchronizes frame rate to monitor refresh rate to prevent screen tearing.");
        explanations.put("bloom", "Adds glow around bright areas. Low performance cost (~2-5% GPU).");
        explanations.put("dof", "Depth of Field blurs distant objects. Moderate GPU cost (~5-10%).");
        explanations.put("motionblur", "Blurs movement for cinematic effect. Low GPU cost (~2-4%).");
        explanations.put("godrays", "Volumetric light beams from sun/moon. High GPU cost (~10-15%).");

        return Collections.unmodifiableMap(explanations);
    }

    /**
     * Optimal quality vs performance balance report.
     */
    public record QualityReport(int quality, int estimatedFps, List<String> recommendations) {}

    /**
     * Determines quality vs performance balance for a given shader and hardware.
     */
    public QualityReport getOptimalBalance(ShaderLibrary.ShaderEntry shader, HardwareInfo hardware) {
        HardwareTier tier = HardwareTier.fromHardware(hardware);
        List<String> recommendations = new ArrayList<>();

        int quality;
        int estimatedFps;

        switch (tier) {
            case LOW -> {
                quality = 30;
                estimatedFps = 25;
                recommendations.add("Disable all heavy features for playable framerate");
                recommendations.add("Use render distance 6-8 chunks");
                recommendations.add("Consider using no shaders for best performance");
            }
            case MID -> {
                quality = 55;
                estimatedFps = 50;
                recommendations.add("Disable PBR and volumetric lighting");
                recommendations.add("Use medium shadow quality");
                recommendations.add("Enable bloom for visual improvement at low cost");
            }
            case HIGH -> {
                quality = 80;
                estimatedFps = 90;
                recommendations.add("Enable SSAO and reflections for richer visuals");
                recommendations.add("Use high shadow quality");
                recommendations.add("Consider low-end PBR if available");
            }
            case ULTRA -> {
                quality = 100;
                estimatedFps = 144;
                recommendations.add("Enable all features for maximum fidelity");
                recommendations.add("Use maximum settings across all options");
                recommendations.add("Consider 4K resolution or ray-tracing shaders");
            }
            // The four enum cases already cover every tier, but a switch statement is not checked
            // for exhaustiveness. Without this branch, quality and estimatedFps would not be
            // definitely assigned.
            default -> {
                quality = 50;
                estimatedFps = 60;
            }
        }

        // Adjust based on shader features
        if (shader != null && shader.features().contains("pbr") && tier.ordinal() <
                HardwareTier.HIGH.ordinal()) {
            recommendations.add("Warning: PBR is enabled but hardware may struggle");
            estimatedFps -= 20;
        }

        return new QualityReport(
                quality,
                Math.max(10, estimatedFps),
                Collections.unmodifiableList(recommendations)
        );
    }

    /**
     * Returns the list of known heavy shader options.
     */
    public List<String> getHeavyOptionsList() {
        // Returns an immutable copy in map order, so callers cannot alter the shared static map.
        return List.copyOf(HEAVY_OPTIONS.keySet());
    }
}
