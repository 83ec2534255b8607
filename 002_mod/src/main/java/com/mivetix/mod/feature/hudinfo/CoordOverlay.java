package com.mivetix.mod.feature.hudinfo;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.hud.HudDrawingContext;
import com.mivetix.ui.hud.CoordinatesHud;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Feeds the core's coordinates HUD the player's position, dimension and facing and draws it where
 * the HUD layout puts it.
 */
public class CoordOverlay {
    private static final Logger log = LoggerFactory.getLogger(CoordOverlay.class);
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Coordinates {}", v ? "enabled" : "disabled"); }

    public static void render(class_332 gui, int x, int y) {
        class_746 player = class_310.method_1551().field_1724;
        if (!enabled || player == null) return;
        // The dimension without its namespace, e.g. "overworld" or "the_nether".
        String dimension = player.method_37908().method_27983().method_29177().toString();
        CoordinatesHud hud = MiveTix.getInstance().services().require(CoordinatesHud.class);
        hud.update(player.method_23317(), player.method_23318(), player.method_23321(),
                dimension.substring(dimension.indexOf(':') + 1), CompassOverlay.direction(player.method_36454()));
        hud.moveTo(x, y);
        hud.render(new HudDrawingContext(gui), 0f);
    }
}
