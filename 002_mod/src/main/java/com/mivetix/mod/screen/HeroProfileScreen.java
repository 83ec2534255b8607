/*
 * Shows a read-only profile page for the current player: identity, stats, whether each optional
 * bootstrap service is present, and a column of key hints. method_25426 adds a Close button and a
 * centered button that passes a new HeroDashboardScreen to method_1507. method_25394 fetches the
 * bootstrap and its PlayerAdapter on every call. It lays text out in two columns: the left one
 * advances a running y, and the right one starts at mid-width plus 20.
 */
package com.mivetix.mod.screen;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.adapter.PlayerAdapter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The Fabric Environment annotation marks the class as client-side only.
 */
@Environment(EnvType.CLIENT)
public class HeroProfileScreen extends class_437 {

    public HeroProfileScreen() {
        super(class_2561.method_43470("Player Profile"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        int cx = this.field_22789 / 2;

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());

        // At x cx-55 with width 110, the button is centered on the screen's midpoint, 40 pixels
        // above the bottom edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("§bOpen Dashboard"), btn -> mc.method_1507(new HeroDashboardScreen()))
                .method_46433(cx - 55, this.field_22790 - 40).method_46437(110, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        PlayerAdapter p = b.player();

        // Headings advance y by 14 or 16 and items by lineH. The last item of each section adds 4
        // more pixels as a gap before the next heading.
        int y = 40, lx = 10, lineH = 12;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§6Player Profile"), lx, y, 0);
        y += 16;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Username: §f" + p.getUsername()), lx, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7UUID: §f" + p.getUUID()), lx, y, 0); y += lineH + 4;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fStats"), lx, y, 0); y += 14;
        // String.format uses the default locale, so the decimal mark can vary. For example, 18.5
        // of 20 prints as 18.5/20.0.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Health: §f" + String.format("%.1f/%.1f", p.getHealth(), p.getMaxHealth())), lx, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Food: §f" + p.getFoodLevel()), lx, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7XP Level: §f" + p.getExperienceLevel()), lx, y, 0); y += lineH;
        // Creative is tested before spectator, and any other mode is shown as Survival.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Game Mode: §f" + (p.isCreative() ? "Creative" : p.isSpectator() ? "Spectator" : "Survival")), lx, y, 0); y += lineH + 4;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fCosmetics & Badges"), lx, y, 0); y += 14;
        // These rows only test whether each bootstrap service is non-null; nothing inside the
        // service is read.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Cape: §f" + (b.capes() != null ? "Available" : "Unavailable")), lx, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Cosmetics: §f" + (b.cosmetics() != null ? "Loaded" : "N/A")), lx, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Emotes: §f" + (b.emotes() != null ? "Active" : "N/A")), lx, y, 0); y += lineH + 4;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fAccount"), lx, y, 0); y += 14;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Profile System: §f" + (b.profiles() != null ? "§aConnected" : "§cOffline")), lx, y, 0);

        // The right column is text only: this class handles none of the bracketed keys.
        int rx = this.field_22789 / 2 + 20, ry = 40;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fQuick Actions"), rx, ry, 0); ry += 14;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7[U] Open Profile"), rx, ry, 0); ry += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7[R] Dashboard"), rx, ry, 0); ry += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7[F] Friends"), rx, ry, 0); ry += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7[Y] Social Hub"), rx, ry, 0); ry += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7[K] Marketplace"), rx, ry, 0);
    }
}
