package com.mivetix.mod.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Looks for loaded mods known to clash with the client's features and keeps one message for each.
 */
public final class ConflictDetector {
    /** Mod id to the clash it causes. */
    private static final Map<String, String> KNOWN_CONFLICTS = Map.of(
        "optifabric", "OptiFine (optifabric) replaces the renderer that the HUD, zoom and fullbright hook into",
        "ok_zoomer", "Ok Zoomer also changes the field of view, so the two zooms fight",
        "logical_zoom", "Logical Zoom also changes the field of view, so the two zooms fight",
        "freelook", "Another freelook mod also rotates the camera");
    private static final List<String> conflicts = new ArrayList<>();

    private ConflictDetector() {}

    /** Replaces the list with the clashes of the mods loaded now. */
    public static synchronized void check() {
        conflicts.clear();
        var loader = net.fabricmc.loader.api.FabricLoader.getInstance();
        KNOWN_CONFLICTS.forEach((id, clash) -> { if (loader.isModLoaded(id)) conflicts.add(clash); });
    }

    public static synchronized boolean hasConflicts() { return !conflicts.isEmpty(); }
    public static synchronized int conflictCount() { return conflicts.size(); }
    public static synchronized List<String> getConflicts() { return List.copyOf(conflicts); }
}
