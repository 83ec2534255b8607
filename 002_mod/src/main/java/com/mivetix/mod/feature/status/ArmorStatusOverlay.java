package com.mivetix.mod.feature.status;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.hud.HudDrawingContext;
import com.mivetix.ui.hud.ArmorHud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Feeds the core's armor HUD the durability of each worn piece, helmet first, and draws it where
 * the HUD layout puts it. Empty slots take no room, so with nothing worn nothing is drawn.
 */
public class ArmorStatusOverlay {
    private static final Logger log = LoggerFactory.getLogger(ArmorStatusOverlay.class);
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Armor status {}", v ? "enabled" : "disabled"); }

    public static void render(class_332 gui, int x, int y) {
        class_746 player = class_310.method_1551().field_1724;
        if (!enabled || player == null) return;
        List<class_1799> worn = new ArrayList<>();
        player.method_5661().forEach(worn::add);
        ArmorHud hud = MiveTix.getInstance().services().require(ArmorHud.class);
        for (int slot = 0; slot < 4; slot++) {
            // The game lists the pieces feet to head.
            class_1799 stack = slot < worn.size() ? worn.get(worn.size() - 1 - slot) : class_1799.field_8037;
            if (stack.method_7960()) {
                hud.updateSlot(slot, null, 0, 0);
            } else {
                String name = stack.method_41409().method_40230().map(key -> key.method_29177().toString()).orElse("unknown");
                hud.updateSlot(slot, name, stack.method_7936() - stack.method_7919(), stack.method_7936());
            }
        }
        hud.moveTo(x, y);
        hud.render(new HudDrawingContext(gui), 0f);
    }
}
