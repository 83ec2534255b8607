package com.mivetix.mod.feature.zoom;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class ZoomFeature {
    private static final Logger log = LoggerFactory.getLogger(ZoomFeature.class);
    private static boolean enabled = false;
    private static double zoomLevel = 1.0;
    public static double currentFov = 90.0;
    private static final double MIN_ZOOM = 0.1;
    private static final double MAX_ZOOM = 10.0;

    public static boolean isEnabled() { return enabled; }
    /**
     * Disabling always resets the level to 1.0, so the next enable does not reuse the old level.
     */
    public static void setEnabled(boolean v) { enabled = v; if (!v) zoomLevel = 1.0; log.info("Zoom {}", v ? "enabled" : "disabled"); }
    public static double getZoomLevel() { return zoomLevel; }
    /**
     * Higher level means more zoom, since ZoomMixin divides the FOV by it. From 3.0 zoomIn gives
     * 3.5 and zoomOut gives 2.5; the level stays within 0.1 and 10.0.
     */
    public static void zoomIn() { zoomLevel = Math.min(MAX_ZOOM, zoomLevel + 0.5); }
    public static void zoomOut() { zoomLevel = Math.max(MIN_ZOOM, zoomLevel - 0.5); }
    public static void reset() { zoomLevel = 1.0; }

    public static void toggle() {
        // Enabling by toggle always starts at 3.0, not at the previous level.
        if (enabled) setEnabled(false);
        else { zoomLevel = 3.0; setEnabled(true); }
    }
}
