package com.mivetix.mod.hud;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Per-feature HUD position overrides. When the HUD editor drags a panel,
 * its screen position is saved here keyed by a stable feature ID. Renderers
 * query {@link #getX}/{@link #getY} to position their content; missing entries
 * fall back to the caller's supplied default.
 *
 * Persisted at config/mivetix_hud.properties.
 */
public final class HudLayout {
    private HudLayout() {}

    /**
     * Each value is a two-element array {x, y}.
     */
    private static final Map<String, int[]> POSITIONS = new HashMap<>();

    /** Returns the saved X for a feature, or the supplied default. */
    public static int getX(String id, int defX, int defY) {
        int[] p = POSITIONS.get(id);
        return p != null ? p[0] : defX;
    }

    /** Returns the saved Y for a feature, or the supplied default. */
    public static int getY(String id, int defX, int defY) {
        int[] p = POSITIONS.get(id);
        return p != null ? p[1] : defY;
    }

    /** Stores a custom position for this feature. */
    public static void set(String id, int x, int y) { POSITIONS.put(id, new int[]{x, y}); }
    /** True if a custom position has been saved for this feature. */
    public static boolean has(String id) { return POSITIONS.containsKey(id); }

    public static void load() {
        // Cleared first, so a missing or unreadable file leaves every feature on its caller's
        // default.
        POSITIONS.clear();
        try {
            File f = new File(net.minecraft.class_310.method_1551().field_1697, "config/mivetix_hud.properties");
            if (!f.exists()) return;
            var p = new Properties(); try (Reader r = new FileReader(f)) { p.load(r); }
            for (String key : p.stringPropertyNames()) {
                // The property key is the feature ID and the value is "x,y", e.g. "12, 40" gives
                // {12, 40}. Parts are trimmed and anything after the second is ignored.
                String v = p.getProperty(key, ",");
                String[] parts = v.split(",");
                // Entries with fewer than two comma-separated parts are skipped.
                if (parts.length < 2) continue;
                // A non-integer entry is skipped on its own, and the other entries still load.
                try { POSITIONS.put(key, new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())}); } catch (NumberFormatException ignored) {}
            }
        } catch (Exception ignored) {}
    }

    public static void save() {
        try {
            File dir = new File(net.minecraft.class_310.method_1551().field_1697, "config"); if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "mivetix_hud.properties"); var p = new Properties();
            // Writes every stored position, so the file always matches memory after a save.
            POSITIONS.forEach((k, v) -> p.setProperty(k, v[0] + "," + v[1]));
            try (Writer w = new FileWriter(f)) { p.store(w, "MiveTix HUD Layout"); }
        } catch (Exception ignored) {}
    }
}
