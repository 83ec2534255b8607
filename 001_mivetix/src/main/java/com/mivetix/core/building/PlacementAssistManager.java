package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Assists with precise block placement.
 * Provides ghost preview, grid alignment, and height guides.
 */
public class PlacementAssistManager {
    private static final Logger log = LoggerFactory.getLogger(PlacementAssistManager.class);

    private volatile boolean ghostPreviewEnabled = true;
    private volatile boolean gridAlignmentEnabled = true;
    private volatile boolean heightGuidesEnabled = true;
    private volatile int gridSize = 1;

    /**
     * Validates a placement position, snapping it to the grid when enabled.
     */
    public PlacementResult validatePlacement(String blockId, int x, int y, int z) {
        // With ghost preview off, coordinates are still snapped when grid alignment is on.
        if (!ghostPreviewEnabled) {
            return new PlacementResult(true, "Ghost preview disabled",
                    alignToGrid(x), alignToGrid(y), alignToGrid(z));
        }

        // Snap to grid if enabled
        int adjustedX = alignToGrid(x);
        int adjustedY = alignToGrid(y);
        int adjustedZ = alignToGrid(z);

        // The result is always marked valid; only the debug log shows that snapping moved the
        // position.
        if (adjustedX != x || adjustedY != y || adjustedZ != z) {
            log.debug("Placement adjusted from ({},{},{}) to ({},{},{})",
                    x, y, z, adjustedX, adjustedY, adjustedZ);
        }

        return new PlacementResult(true, "Valid", adjustedX, adjustedY, adjustedZ);
    }

    public void setGhostPreview(boolean enabled) {
        this.ghostPreviewEnabled = enabled;
    }

    public void setGridAlignment(boolean enabled) {
        this.gridAlignmentEnabled = enabled;
    }

    public void setGridSize(int gridSize) {
        // Values below 1 are clamped to 1, so alignToGrid never divides by zero.
        this.gridSize = Math.max(1, gridSize);
    }

    public boolean ghostPreviewEnabled() {
        return ghostPreviewEnabled;
    }

    public boolean gridAlignmentEnabled() {
        return gridAlignmentEnabled;
    }

    public boolean heightGuidesEnabled() {
        return heightGuidesEnabled;
    }

    public int gridSize() {
        return gridSize;
    }

    private int alignToGrid(int coord) {
        if (!gridAlignmentEnabled) {
            return coord;
        }
        // Rounds to the nearest multiple, with halves rounding up: for grid size 4, 5 becomes 4, 6
        // becomes 8 and -6 becomes -4.
        return Math.round((float) coord / gridSize) * gridSize;
    }
}
