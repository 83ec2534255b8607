package com.mivetix.mod.feature.fullbright;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Full brightness: while on, the lightmap update raises the game's gamma option to FULL_GAMMA;
 * switching it off puts back the gamma the player had.
 */
public class FullbrightFeature {
    private static final Logger log = LoggerFactory.getLogger(FullbrightFeature.class);
    public static final double FULL_GAMMA = 16.0;
    private static boolean enabled = false;
    private static Double savedGamma;

    public static boolean isEnabled() { return enabled; }

    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v && savedGamma != null) {
            gamma().method_41748(savedGamma);
            savedGamma = null;
        }
        log.info("Fullbright {}", v ? "enabled" : "disabled");
    }

    public static void toggle() { setEnabled(!enabled); }

    /** Raises gamma to FULL_GAMMA while enabled, remembering the player's own value once. */
    public static void apply() {
        if (!enabled) return;
        var gamma = gamma();
        if (savedGamma == null) savedGamma = gamma.method_41753();
        gamma.method_41748(FULL_GAMMA);
    }

    private static net.minecraft.class_7172<Double> gamma() {
        return net.minecraft.class_310.method_1551().field_1690.method_42473();
    }
}
