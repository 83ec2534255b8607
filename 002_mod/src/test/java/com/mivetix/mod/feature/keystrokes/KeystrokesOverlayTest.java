/*
 * Checks that clicksPerSecond counts clicks less than a second old: at 2000 the click at 1000
 * drops out, leaving 3, at 2500 only 1999 and 2400 remain, and at 3400 none remain.
 */
package com.mivetix.mod.feature.keystrokes;

import org.junit.jupiter.api.Test;

import java.util.ArrayDeque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KeystrokesOverlayTest {

    @Test
    void clicksOlderThanASecondNoLongerCount() {
        ArrayDeque<Long> clicks = new ArrayDeque<>(List.of(1000L, 1500L, 1999L, 2400L));
        assertEquals(3, KeystrokesOverlay.clicksPerSecond(clicks, 2000L));
        assertEquals(2, KeystrokesOverlay.clicksPerSecond(clicks, 2500L));
        assertEquals(0, KeystrokesOverlay.clicksPerSecond(clicks, 3400L));
    }
}
