/*
 * Holds immutable visual-effect settings as a record, keeps a shared table of five named presets,
 * and tracks one current configuration per instance. Callers look up a preset with getPreset and
 * install it, or any other config, with applyConfig. exportLut then bakes that config's contrast,
 * saturation and brightness into a 33-point 3D LUT text file. importLut works the other way: it
 * reads such a file and estimates those three values from the average luminance of its entries,
 * and every other field of its result takes the default value. previewEffect only builds
 * descriptive text and leaves the current configuration alone.
 */
package com.mivetix.modules.replay.effects;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cinematic effect presets for exported video, plus color grading
 * export and import as LUT files.
 */
public class CinematicEffects {

    /**
     * Each effect is an on/off flag followed by its numeric settings, while contrast, saturation,
     * brightness and temperature have no flag; exportLut and importLut use only contrast,
     * saturation and brightness.
     */
    public record EffectConfig(
            boolean motionBlur,
            int motionBlurSamples,
            boolean bloom,
            float bloomThreshold,
            float bloomIntensity,
            boolean depthOfField,
            int focusDistance,
            float aperture,
            boolean fog,
            float fogDensity,
            int fogColor,
            float contrast,
            float saturation,
            float brightness,
            float temperature,
            boolean filmGrain,
            float filmGrainIntensity,
            boolean vignette,
            float vignetteIntensity,
            boolean lensFlare,
            float lensFlareIntensity
    ) {
        /**
         * Neutral grading: contrast 1, saturation 1 and brightness 0 make exportLut's formula
         * return each input unchanged (0.25 stays 0.25), and importLut repeats these same
         * non-grading values in its result.
         */
        public static EffectConfig createDefault() {
            return new EffectConfig(
                    false, 8,
                    false, 0.8f, 0.5f,
                    false, 10, 1.4f,
                    false, 0.05f, 0xCCCCFF,
                    1.0f, 1.0f, 0.0f, 6500.0f,
                    false, 0.01f,
                    false, 0.3f,
                    false, 0.5f
            );
        }

        public static EffectConfig createCinematic() {
            return new EffectConfig(
                    true, 16,
                    true, 0.9f, 0.7f,
                    false, 10, 1.4f,
                    false, 0.0f, 0,
                    1.1f, 1.2f, 0.02f, 6300.0f,
                    true, 0.015f,
                    false, 0.0f,
                    false, 0.0f
            );
        }

        public static EffectConfig createVintage() {
            return new EffectConfig(
                    false, 8,
                    false, 0.0f, 0.0f,
                    false, 10, 1.4f,
                    false, 0.0f, 0,
                    1.0f, 0.7f, -0.05f, 5600.0f,
                    true, 0.025f,
                    true, 0.6f,
                    false, 0.0f
            );
        }

        public static EffectConfig createDramatic() {
            return new EffectConfig(
                    true, 24,
                    true, 0.85f, 1.2f,
                    true, 8, 2.8f,
                    false, 0.0f, 0,
                    1.4f, 1.1f, -0.02f, 5800.0f,
                    false, 0.0f,
                    true, 0.4f,
                    true, 0.6f
            );
        }

        public static EffectConfig createHorror() {
            return new EffectConfig(
                    false, 8,
                    false, 0.0f, 0.0f,
                    false, 10, 1.4f,
                    true, 0.12f, 0x223344,
                    0.8f, 0.4f, -0.08f, 5000.0f,
                    true, 0.03f,
                    true, 0.8f,
                    false, 0.0f
            );
        }
    }

    /**
     * Shared by all instances and filled once in the static block below. Its keys are upper-case,
     * which getPreset relies on when it upper-cases its argument, and as a HashMap its iteration
     * order is not the insertion order.
     */
    private static final Map<String, EffectConfig> PRESETS = new HashMap<>();

    static {
        PRESETS.put("CINEMATIC", EffectConfig.createCinematic());
        PRESETS.put("VINTAGE", EffectConfig.createVintage());
        // CLEAN maps to the neutral settings, the same values getPreset returns for an unknown
        // name.
        PRESETS.put("CLEAN", EffectConfig.createDefault());
        PRESETS.put("DRAMATIC", EffectConfig.createDramatic());
        PRESETS.put("HORROR", EffectConfig.createHorror());
    }

    /**
     * Per-instance state that starts neutral, is replaced only through applyConfig, and is what
     * exportLut reads.
     */
    private EffectConfig currentConfig = EffectConfig.createDefault();

    /**
     * Returns a preset config by name.
     */
    public EffectConfig getPreset(String name) {
        // Lookup is case-insensitive because the name is upper-cased first in the default locale;
        // an unknown name yields a fresh neutral config rather than null, and a null name throws
        // NullPointerException.
        return PRESETS.getOrDefault(name.toUpperCase(), EffectConfig.createDefault());
    }

    /**
     * Returns list of available preset names.
     */
    public List<String> getPresetNames() {
        // Returns an unmodifiable snapshot of the keys whose order follows the HashMap, so callers
        // should not rely on it.
        return List.copyOf(PRESETS.keySet());
    }

    /**
     * Applies an effect config to the current session.
     */
    public void applyConfig(EffectConfig config) {
        // Rejecting null keeps currentConfig non-null, which exportLut depends on when it reads
        // the grading values.
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        this.currentConfig = config;
    }

    /**
     * Returns the current effect configuration.
     */
    public EffectConfig getCurrentConfig() {
        return currentConfig;
    }

    /**
     * Returns the names of the supported effects.
     */
    public List<String> getSupportedEffects() {
        return List.of(
                "motionBlur", "bloom", "depthOfField", "fog",
                "colorGrading", "filmGrain", "vignette", "lensFlare"
        );
    }

    /**
     * Previews an effect by name and intensity.
     *
     * @param effectName name of the effect
     * @param intensity  0.0 - 1.0
     * @return description of the effect preview
     */
    public String previewEffect(String effectName, float intensity) {
        // Matching is case-insensitive because the name is lower-cased, so each camelCase name
        // from getSupportedEffects hits its case, and intensity is not clamped. Example at 0.5:
        // motion blur shows 50.0% with (int)(0.5*32) = 16 samples, bloom threshold 0.5 + 0.25 =
        // 0.75, depth of field focus 5 + (int)7.5 = 12 and aperture f/2.5, fog density 0.100.
        return switch (effectName.toLowerCase()) {
            case "motionblur" -> "Motion Blur at " + (intensity * 100) + "% intensity (" +
                    (int)(intensity * 32) + " samples)";
            case "bloom" -> "Bloom with threshold " + (0.5f + intensity * 0.5f) +
                    ", intensity " + intensity;
            // String.format here uses the default locale, so the decimal separator may be a comma,
            // unlike the Locale.ROOT output of exportLut.
            case "depthoffield" -> "Depth of Field at focus distance " +
                    (5 + (int)(intensity * 15)) + ", aperture f/" +
                    String.format("%.1f", 1.0 + intensity * 3.0);
            case "fog" -> "Fog at density " + String.format("%.3f", intensity * 0.2f) +
                    " (" + (intensity * 100) + "%)";
            case "colorgrading" -> "Color grading: contrast " +
                    String.format("%.2f", 1.0 + intensity) + ", saturation " +
                    String.format("%.2f", 1.0 + intensity * 0.5f);
            case "filmgrain" -> "Film grain at " + String.format("%.3f", intensity * 0.05f) +
                    " intensity";
            case "vignette" -> "Vignette at " + (intensity * 100) + "% intensity";
            case "lensflare" -> "Lens flare at " + (intensity * 100) + "% intensity";
            default -> "Unknown effect: " + effectName;
        };
    }

    /**
     * Exports the current color grade as a LUT file.
     *
     * @param output path to the output LUT file
     */
    public void exportLut(Path output) {
        // Reads the field once so the whole table is built from a single config even if
        // applyConfig is called meanwhile.
        EffectConfig cfg = currentConfig;
        // 33 points per axis give 33·33·33 = 35,937 data lines after the four header lines.
        int size = 33;
        StringBuilder sb = new StringBuilder();
        sb.append("TITLE \"MiveTix LUT\"\n");
        sb.append("LUT_3D_SIZE ").append(size).append("\n");
        sb.append("DOMAIN_MIN 0.0 0.0 0.0\n");
        sb.append("DOMAIN_MAX 1.0 1.0 1.0\n");

        // Blue is the outer loop and red the inner, so red changes fastest, the entry order of
        // .cube files; each index maps to 0–1 by dividing by 32, so index 16 gives 0.5.
        for (int b = 0; b < size; b++) {
            for (int g = 0; g < size; g++) {
                for (int r = 0; r < size; r++) {
                    float rn = (float) r / (size - 1);
                    float gn = (float) g / (size - 1);
                    float bn = (float) b / (size - 1);

                    // Apply color grading
                    rn = applyContrast(rn, cfg.contrast()) * cfg.saturation() +
                            (1.0f - cfg.saturation()) * 0.33f + cfg.brightness();
                    // As for red above, each channel is graded on its own: contrast about 0.5,
                    // times saturation, plus (1 − saturation)·0.33, plus brightness. With the
                    // CINEMATIC values 1.1, 1.2 and 0.02, an input of 0.5 becomes 0.6 − 0.066 +
                    // 0.02 = 0.554 and 1.0 becomes 1.214 before clamping.
                    gn = applyContrast(gn, cfg.contrast()) * cfg.saturation() +
                            (1.0f - cfg.saturation()) * 0.33f + cfg.brightness();
                    bn = applyContrast(bn, cfg.contrast()) * cfg.saturation() +
                            (1.0f - cfg.saturation()) * 0.33f + cfg.brightness();

                    // Clamp
                    rn = clamp(rn, 0.0f, 1.0f);
                    gn = clamp(gn, 0.0f, 1.0f);
                    bn = clamp(bn, 0.0f, 1.0f);

                    // Locale.ROOT forces a dot as the decimal separator, so Float.parseFloat in
                    // importLut reads the file back whatever the default locale; the clamp above
                    // means 1.214 is written as 1.000000.
                    sb.append(String.format(Locale.ROOT, "%.6f %.6f %.6f\n", rn, gn, bn));
                }
            }
        }

        try {
            // The file is built fully in memory and written in one call that creates or overwrites
            // output; an I/O failure is rethrown unchecked with its cause kept.
            Files.writeString(output, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to export LUT: " + e.getMessage(), e);
        }
    }

    /**
     * Imports a LUT file and converts it to an EffectConfig color grade.
     *
     * @param path path to the LUT file (.cube format)
     * @return an EffectConfig with the color grading from the LUT
     */
    public EffectConfig importLut(Path path) {
        try {
            // Only IOException is caught and rewrapped, so a missing or non-numeric LUT_3D_SIZE
            // value throws straight out of the method.
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            int lutSize = 0;
            float contrast = 1.0f;
            float saturation = 1.0f;
            float brightness = 0.0f;

            for (String line : lines) {
                if (line.startsWith("LUT_3D_SIZE")) {
                    lutSize = Integer.parseInt(line.split("\\s+")[1]);
                }
            }

            if (lutSize == 0) {
                lutSize = 33;
            }

            // Estimate color grading parameters from the average luminance of all LUT entries
            float avgLuminance = 0;
            int dataLines = 0;
            // Lines are trimmed before the header-prefix checks; any other line counts only if its
            // first three tokens parse as floats, and lines that fail to parse are skipped
            // silently.
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("TITLE") ||
                        line.startsWith("LUT_3D_SIZE") || line.startsWith("DOMAIN")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length >= 3) {
                    try {
                        float r = Float.parseFloat(parts[0]);
                        float g = Float.parseFloat(parts[1]);
                        float b = Float.parseFloat(parts[2]);
                        // Rec. 601 luma weights sum to 1, so a grey entry with r = g = b = v
                        // contributes exactly v.
                        avgLuminance += 0.299f * r + 0.587f * g + 0.114f * b;
                        dataLines++;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // With no usable data lines the neutral values 1, 1 and 0 are kept. An identity LUT
            // averages 0.5 and gives brightness 0, contrast 1.0 and saturation 1.0; an average of
            // 0.7 gives brightness 0.2, contrast 1.1 and saturation 1.08.
            if (dataLines > 0) {
                avgLuminance /= dataLines;
                // Simple heuristic: if average is high, increase brightness
                brightness = avgLuminance - 0.5f;
                contrast = 1.0f + (avgLuminance - 0.5f) * 0.5f;
                saturation = 0.8f + avgLuminance * 0.4f;
            }

            // Only the three grading values come from the file; in-range data already keeps them
            // within ±0.5, 0.75–1.25 and 0.8–1.2, so the clamps act only on entries outside 0–1.
            return new EffectConfig(
                    false, 8,
                    false, 0.8f, 0.5f,
                    false, 10, 1.4f,
                    false, 0.05f, 0xCCCCFF,
                    clamp(contrast, 0.5f, 2.0f),
                    clamp(saturation, 0.0f, 2.0f),
                    clamp(brightness, -0.5f, 0.5f),
                    6500.0f,
                    false, 0.01f,
                    false, 0.3f,
                    false, 0.5f
            );
        } catch (IOException e) {
            throw new RuntimeException("Failed to import LUT: " + e.getMessage(), e);
        }
    }

    private float applyContrast(float value, float contrast) {
        // Stretches distance from mid-grey: 0.5 stays fixed, and with contrast 2 an input of 0.75
        // becomes 1.0 and 0.25 becomes 0.0.
        return (value - 0.5f) * contrast + 0.5f;
    }

    private float clamp(float value, float min, float max) {
        // Assumes min ≤ max; a NaN input comes back as NaN.
        return Math.max(min, Math.min(max, value));
    }
}
