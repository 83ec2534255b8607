/*
 * Checks the text PotionStatusOverlay.describe builds for an effect.
 */
package com.mivetix.mod.feature.status;

import net.minecraft.class_1293;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PotionStatusOverlayTest {

    @Test
    void anEffectShowsItsNameLevelAndTimeLeft() {
        // Expected times equal the second argument over 20, cut to whole seconds: 199 gives 0:09,
        // and 108000 gives 90:00 with no hours. A third argument of 0 shows no level, and 1 shows
        // II.
        assertEquals("Speed 0:09", PotionStatusOverlay.describe(new class_1293(new class_2960("minecraft", "speed"), 199, 0)));
        assertEquals("Jump Boost II 1:05",
                PotionStatusOverlay.describe(new class_1293(new class_2960("minecraft", "jump_boost"), 1300, 1)));
        assertEquals("Haste 12 90:00", PotionStatusOverlay.describe(new class_1293(new class_2960("minecraft", "haste"), 108000, 11)));
    }
}
