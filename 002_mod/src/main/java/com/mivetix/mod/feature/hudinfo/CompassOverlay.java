package com.mivetix.mod.feature.hudinfo;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.hud.HudDrawingContext;
import com.mivetix.ui.hud.CompassHud;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Feeds the core's compass HUD the player's heading and biome and draws it where the HUD layout
 * puts it.
 */
public class CompassOverlay {
    private static final Logger log = LoggerFactory.getLogger(CompassOverlay.class);
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Compass {}", v ? "enabled" : "disabled"); }

    public static void render(class_332 gui, int x, int y) {
        class_746 player = class_310.method_1551().field_1724;
        if (!enabled || player == null) return;
        class_2338 pos = new class_2338((int) Math.floor(player.method_23317()), (int) Math.floor(player.method_23318()),
                (int) Math.floor(player.method_23321()));
        String biome = player.method_37908().method_23753(pos).method_40230()
                .map(key -> displayName(key.method_29177().toString())).orElse(null);
        CompassHud hud = MiveTix.getInstance().services().require(CompassHud.class);
        hud.update(heading(player.method_36454()), biome);
        hud.moveTo(x, y);
        hud.render(new HudDrawingContext(gui), 0f);
    }

    /**
     * The game's yaw is 0 facing south and 90 facing west; the compass heading is 0 facing north
     * and 90 facing east, kept in 0..360.
     */
    static float heading(float yaw) {
        return ((yaw + 180f) % 360f + 360f) % 360f;
    }

    /** One of the eight directions the player faces, e.g. yaw 0 (south) gives "S". */
    public static String direction(float yaw) {
        return DIRECTIONS[Math.floorMod((int) Math.floor((heading(yaw) + 22.5) / 45.0), 8)];
    }

    /** A game id as a name: "minecraft:dark_forest" or "dark_forest" gives "Dark Forest". */
    public static String displayName(String id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
