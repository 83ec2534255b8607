package com.mivetix.modules.accessibility.colorblind;

import java.util.Locale;

/**
 * Recolours ARGB colours for a colour-blind mode. Each mode is a 3x3 matrix applied to the red,
 * green and blue channels; alpha is kept.
 */
public class ColorBlindFilter {

    public enum Mode {
        NONE(null),
        PROTANOPIA(new float[]{0.567f, 0.433f, 0f, 0.558f, 0.442f, 0f, 0f, 0.242f, 0.758f}),
        DEUTERANOPIA(new float[]{0.625f, 0.375f, 0f, 0.7f, 0.3f, 0f, 0f, 0.3f, 0.7f}),
        TRITANOPIA(new float[]{0.95f, 0.05f, 0f, 0f, 0.433f, 0.567f, 0f, 0.475f, 0.525f}),
        ACHROMATOPSIA(new float[]{0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f});

        private final float[] matrix;

        Mode(float[] matrix) {
            this.matrix = matrix;
        }
    }

    private volatile Mode mode = Mode.NONE;

    /**
     * Maps a stored name to a mode, ignoring case and accepting the short forms "protan",
     * "deutan", "tritan" and "mono". Blank or unknown names give NONE.
     */
    public Mode detectMode(String name) {
        if (name == null || name.isBlank()) return Mode.NONE;
        String key = name.trim().toUpperCase(Locale.ROOT);
        for (Mode m : Mode.values()) {
            if (m.name().equals(key)) return m;
        }
        if (key.startsWith("PROTAN")) return Mode.PROTANOPIA;
        if (key.startsWith("DEUTAN")) return Mode.DEUTERANOPIA;
        if (key.startsWith("TRITAN")) return Mode.TRITANOPIA;
        if (key.startsWith("ACHROMA") || key.startsWith("MONO")) return Mode.ACHROMATOPSIA;
        return Mode.NONE;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.NONE;
    }

    public boolean isActive() {
        return mode != Mode.NONE;
    }

    public int filterColor(int argb) {
        float[] m = mode.matrix;
        if (m == null) return argb;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int nr = channel(m[0] * r + m[1] * g + m[2] * b);
        int ng = channel(m[3] * r + m[4] * g + m[5] * b);
        int nb = channel(m[6] * r + m[7] * g + m[8] * b);
        return (argb & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
