/*
 * Keeps a name-keyed set of waypoints in memory and mirrors it to
 * config/mivetix_waypoints.properties under class_310.method_1551().field_1697. The add, remove
 * and both get methods first call ensureLoaded, which fills the map from that file the first time
 * any of them runs. After that, each add or remove rewrites the whole file through save. The
 * enabled and visible flags are only read by callers such as WaypointRenderer; they do not affect
 * adding, removing or loading.
 */
package com.mivetix.mod.feature.waypoints;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WaypointManager {
    private static final Logger log = LoggerFactory.getLogger(WaypointManager.class);
    private static boolean enabled = false;
    /**
     * Keyed by name, so adding a waypoint under an existing name replaces it, and removing a name
     * that is absent still rewrites the file.
     */
    private static final Map<String, Waypoint> waypoints = new ConcurrentHashMap<>();
    private static boolean visible = true; private static boolean loaded = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Waypoints {}", v ? "enabled" : "disabled"); }
    public static void toggle() { setEnabled(!enabled); }

    public static void addWaypoint(String name, double x, double y, double z, String dimension, int color) {
        ensureLoaded(); waypoints.put(name, new Waypoint(name, x, y, z, dimension, color)); save();
        log.info("Waypoint added: {} at ({}, {}, {}) in {}", name, x, y, z, dimension);
    }

    public static void removeWaypoint(String name) { ensureLoaded(); waypoints.remove(name); save(); log.info("Waypoint removed: {}", name); }
    public static Waypoint getWaypoint(String name) { ensureLoaded(); return waypoints.get(name); }
    /**
     * Returns an unmodifiable snapshot, so a caller iterating it is unaffected by later adds or
     * removes.
     */
    public static List<Waypoint> getWaypoints() { ensureLoaded(); return List.copyOf(waypoints.values()); }
    public static void setVisible(boolean v) { visible = v; }
    public static boolean isVisible() { return visible; }
    public record Waypoint(String name, double x, double y, double z, String dimension, int color) {}

    private static void ensureLoaded() {
        // The flag is set before the file is read, so the read happens at most once, even when the
        // file is missing or loading fails.
        if (loaded) return; loaded = true;
        try { var f = new java.io.File(net.minecraft.class_310.method_1551().field_1697, "config/mivetix_waypoints.properties");
            if (!f.exists()) return;
            var p = new java.util.Properties(); try (java.io.Reader r = new java.io.FileReader(f)) { p.load(r); }
            // Entries are numbered from w0 upward and reading stops at the first index with no
            // name, so a gap ends the load; missing coordinates default to 0 and a missing
            // dimension to minecraft:overworld.
            for (int i = 0; p.getProperty("w" + i + ".name") != null; i++) {
                try { String n = p.getProperty("w" + i + ".name"); double x = Double.parseDouble(p.getProperty("w" + i + ".x", "0")); double y = Double.parseDouble(p.getProperty("w" + i + ".y", "0")); double z = Double.parseDouble(p.getProperty("w" + i + ".z", "0")); String dim = p.getProperty("w" + i + ".dim", "minecraft:overworld"); int c = Integer.parseInt(p.getProperty("w" + i + ".color", "11084919"));
                    // An entry with an unparsable number is skipped, and the loop goes on to the
                    // next index.
                    waypoints.put(n, new Waypoint(n, x, y, z, dim, c)); } catch (NumberFormatException e) {} }
            log.info("Loaded {} waypoints", waypoints.size());
        } catch (Exception e) { log.warn("Failed to load waypoints", e); } }

    private static void save() {
        try { var dir = new java.io.File(net.minecraft.class_310.method_1551().field_1697, "config"); if (!dir.exists()) dir.mkdirs();
            var f = new java.io.File(dir, "mivetix_waypoints.properties"); var p = new java.util.Properties(); int i = 0;
            // Indices are reassigned from 0 in map iteration order on every save, which keeps them
            // contiguous for the loading loop.
            for (var wp : waypoints.values()) { p.setProperty("w" + i + ".name", wp.name()); p.setProperty("w" + i + ".x", String.valueOf(wp.x())); p.setProperty("w" + i + ".y", String.valueOf(wp.y())); p.setProperty("w" + i + ".z", String.valueOf(wp.z())); p.setProperty("w" + i + ".dim", wp.dimension()); p.setProperty("w" + i + ".color", String.valueOf(wp.color())); i++; }
            try (java.io.Writer w = new java.io.FileWriter(f)) { p.store(w, "MiveTix Waypoints"); }
        } catch (Exception e) { log.warn("Failed to save waypoints", e); } } }
