/*
 * Draws up to two text rows at (x, y) while the overlay is enabled: the current frame rate,
 * colored by how high it is, then the heap usage text from PerformanceManager. Each row is shown
 * only while its own feature in FeatureRegistry is on. Rows are 10 px apart, and with the frame
 * rate row off the memory row moves up to y.
 */
package com.mivetix.mod.feature.perfstats;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MinecraftFPS;
import com.mivetix.mod.modmenu.FeatureRegistry;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The frame rate and the memory in use, each row shown while its feature ("fps_display",
 * "memory_stats") is on.
 */
public class PerformanceStatsOverlay {
    private static final Logger log = LoggerFactory.getLogger(PerformanceStatsOverlay.class);
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Performance stats {}", v ? "enabled" : "disabled"); }

    public static void render(class_332 gui, int x, int y) {
        if (!enabled) return;
        class_327 font = class_310.method_1551().field_1772;
        // Only the frame rate row advances this, so the memory row sits at y when that row is
        // hidden and at y + 10 otherwise.
        int row = y;
        if (FeatureRegistry.isEnabled("fps_display")) {
            int fps = MinecraftFPS.get();
            // Green from 60, yellow from 30, red below.
            int color = fps >= 60 ? 0xFF22C55E : fps >= 30 ? 0xFFEAB308 : 0xFFEF4444;
            DrawStringCompat.draw(gui, font, "FPS: " + fps, x, row, color);
            row += 10;
        }
        if (FeatureRegistry.isEnabled("memory_stats")) {
            // getMemoryUsage gives "N/A" when the performance module is not loaded, so the row
            // still shows.
            DrawStringCompat.draw(gui, font, "Mem: " + PerformanceManager.getMemoryUsage(), x, row, 0xFFE8E8F0);
        }
    }
}
