package com.mivetix.mod.feature.status;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.feature.hudinfo.CompassOverlay;

import java.util.Collection;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Lists the player's active effects with their level and time left, one row each, where the HUD
 * layout puts it. With no effects nothing is drawn.
 */
public class PotionStatusOverlay {
    private static final Logger log = LoggerFactory.getLogger(PotionStatusOverlay.class);
    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Potion status {}", v ? "enabled" : "disabled"); }

    public static void render(class_332 gui, int x, int y) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (!enabled || player == null) return;
        Collection<class_1293> effects = player.method_6026();
        if (effects.isEmpty()) return;
        gui.method_25294(x - 2, y - 2, x + 130, y + effects.size() * 10, 0x40000000);
        int row = y;
        for (class_1293 effect : effects) {
            DrawStringCompat.draw(gui, mc.field_1772, describe(effect), x, row, 0xFFE8E8F0);
            row += 10;
        }
    }

    /**
     * Name, level and time left, e.g. "Jump Boost II 1:05" for effect.minecraft.jump_boost with
     * amplifier 1 and 1300 ticks; level I is left out.
     */
    static String describe(class_1293 effect) {
        String key = effect.method_5586();
        StringBuilder text = new StringBuilder(CompassOverlay.displayName(key.substring(key.lastIndexOf('.') + 1)));
        int amplifier = effect.method_5578();
        if (amplifier > 0) {
            text.append(' ').append(amplifier < LEVELS.length ? LEVELS[amplifier] : String.valueOf(amplifier + 1));
        }
        // 20 ticks a second.
        int seconds = effect.method_5584() / 20;
        return text.append(' ').append(seconds / 60).append(':').append(String.format("%02d", seconds % 60)).toString();
    }
}
