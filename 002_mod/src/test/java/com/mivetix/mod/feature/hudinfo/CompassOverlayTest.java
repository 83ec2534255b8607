/*
 * Checks CompassOverlay's conversions: heading adds 180 to the game's yaw and wraps it into one
 * turn (-540 + 180 = -360, which becomes 0), direction names the compass point, and displayName
 * title-cases a namespaced biome id.
 */
package com.mivetix.mod.feature.hudinfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CompassOverlayTest {

    @Test
    void theGamesYawBecomesACompassHeadingAndDirection() {
        assertEquals(180f, CompassOverlay.heading(0f));
        assertEquals("S", CompassOverlay.direction(0f));
        assertEquals("W", CompassOverlay.direction(90f));
        assertEquals("N", CompassOverlay.direction(180f));
        assertEquals("E", CompassOverlay.direction(-90f));
        assertEquals(0f, CompassOverlay.heading(-540f));
        assertEquals("NE", CompassOverlay.direction(-135f));
        assertEquals("Dark Forest", CompassOverlay.displayName("minecraft:dark_forest"));
    }
}
