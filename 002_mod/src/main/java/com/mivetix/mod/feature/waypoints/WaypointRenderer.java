/*
 * Draws, at a caller-given HUD position, one text line for each of WaypointManager's waypoints in
 * the player's current dimension, showing its name, its colour as hex and its distance in whole
 * metres. Nothing is drawn when waypoints are disabled or hidden, or when field_1724 is null.
 */
package com.mivetix.mod.feature.waypoints;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;

// Renders waypoints as a status text list in the HUD
public class WaypointRenderer {
    private static final Logger log = LoggerFactory.getLogger(WaypointRenderer.class);

    public static void renderHUD(net.minecraft.class_332 gui, int x, int y) {
        if (!WaypointManager.isEnabled() || !WaypointManager.isVisible()) return;
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        net.minecraft.class_327 font = mc.field_1772;
        // Only the waypoints of the player's dimension are listed.
        String dimension = mc.field_1724.method_37908().method_27983().method_29177().toString();
        int lineY = y + 10;
        for (var wp : WaypointManager.getWaypoints()) {
            if (!dimension.equals(wp.dimension())) continue;
            double dist = mc.field_1724.method_5649(wp.x(), wp.y(), wp.z());
            // Masks to the low 24 bits, so a color of 0xFF112233 prints as #112233.
            String hex = String.format("#%06X", wp.color() & 0xFFFFFF);
            DrawStringCompat.draw(gui, font, "§7" + wp.name() + " §8" + hex + " §7" + (int)Math.sqrt(dist) + "m", x, lineY, 0);
            lineY += 10;
            // Lines start at y+10 and step by 10; after the line at y+100, lineY becomes y+110, so
            // at most 10 waypoints are shown.
            if (lineY > y + 100) break;
        }
    }
}
