/*
 * Checks ZoomFeature's static zoom level: each zoomIn and zoomOut step, and the upper cap.
 */
package com.mivetix.mod.feature.zoom;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ZoomFeatureTest {

    @Test
    void zoomInNarrowsTheViewAndZoomOutWidensIt() {
        // The state is static, so forcing it off and then toggling it gives a known start.
        ZoomFeature.setEnabled(false);
        ZoomFeature.toggle();
        try {
            // ZoomMixin divides the FOV by the level: 70 at level 3 is 23.3, and 20.0 after zoomIn.
            ZoomFeature.zoomIn();
            assertEquals(20.0, 70 / ZoomFeature.getZoomLevel(), 1e-9);
            for (int i = 0; i < 20; i++) ZoomFeature.zoomIn();
            assertEquals(10.0, ZoomFeature.getZoomLevel());
            ZoomFeature.zoomOut();
            assertEquals(9.5, ZoomFeature.getZoomLevel());
        } finally {
            // Runs even when an assertion fails, so the static state does not carry into other
            // tests.
            ZoomFeature.setEnabled(false);
        }
    }
}
