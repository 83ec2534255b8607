/*
 * Builds a status dashboard with four navigation buttons. Init places Social Hub, Marketplace,
 * Profile and Settings buttons, plus a Close button that sets the screen to null. Each frame, the
 * render pass reads live state from the bootstrap returned by MiveTixMod.getBootstrap(), from
 * FeatureRegistry, MinecraftFPS and PerformanceManager. It draws a column of status labels on the
 * right half, then uptime, FPS and memory lines at the left edge, and keeps nothing between
 * frames.
 */
package com.mivetix.mod.screen;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.MinecraftFPS;
import com.mivetix.mod.feature.perfstats.PerformanceManager;
import com.mivetix.mod.modmenu.FeatureRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class HeroDashboardScreen extends class_437 {
   private static final int COLOR_HEADER = -11141291;
   private static final int COLOR_LABEL = -5592406;
   private static final int COLOR_VALUE = -1;
   private static final int COLOR_GREEN = -11141291;
   private static final int COLOR_YELLOW = -171;
   private static final int COLOR_RED = -43691;

   public HeroDashboardScreen() {
      super(class_2561.method_43470("Hero Dashboard"));
   }

   protected void method_25426() {
      class_310 mc = class_310.method_1551();
      int cx = this.field_22789 / 2;
      // The four 70 px buttons sit 60 px above the bottom at cx-150, cx-70, cx+10 and cx+90,
      // leaving a 10 px gap between neighbours, so the row spans 310 px around the centre.
      int by = this.field_22790 - 60;
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Social Hub"), btn -> mc.method_1507(new HeroSocialScreen()))
            .method_46433(cx - 150, by)
            .method_46437(70, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Marketplace"), btn -> mc.method_1507(new HeroMarketplaceScreen()))
            .method_46433(cx - 70, by)
            .method_46437(70, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Profile"), btn -> mc.method_1507(new HeroProfileScreen()))
            .method_46433(cx + 10, by)
            .method_46437(70, 20)
            .method_46431()
      );
      // Only Settings receives this screen as its parent; the other three screens are built
      // without a reference back here.
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Settings"), btn -> mc.method_1507(new HeroSettingsScreen(this)))
            .method_46433(cx + 90, by)
            .method_46437(70, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
            .method_46433(this.field_22789 - 60, 5)
            .method_46437(50, 20)
            .method_46431()
      );
   }

   public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
      super.method_25394(gui, mouseX, mouseY, delta);
      class_310 mc = class_310.method_1551();
      class_327 font = mc.field_1772;
      MiveTixBootstrap bootstrap = MiveTixMod.getBootstrap();
      int rx = this.field_22789 / 2 + 10;
      // After a 14 px first step, each row advances by lineH: the nine status lines land at y 49,
      // 61, 73 and on up to 145. The extra 12 and 6 then move uptime to 177, FPS to 189 and memory
      // to 201.
      int y = 35;
      int lineH = 12;
      int fps = MinecraftFPS.get();
      // There are three bands, 60 and above, 30 to 59, and below 30; for example, 45 FPS picks
      // COLOR_YELLOW.
      int fpsColor = fps >= 60 ? COLOR_GREEN : (fps >= 30 ? COLOR_YELLOW : COLOR_RED);
      boolean init = bootstrap.isInitialized();
      this.drawStatus(gui, font, rx, y += 14, "Bootstrap", init);
      this.drawStatus(gui, font, rx, y += lineH, "Backend", init);
      // A null module registry counts as 0 modules, which also draws that row as inactive.
      int modules = bootstrap.modules() != null ? bootstrap.modules().all().size() : 0;
      this.drawStatus(gui, font, rx, y += lineH, modules + " Modules", modules > 0);
      int features = FeatureRegistry.getAllFeatures().size();
      this.drawStatus(gui, font, rx, y += lineH, features + " Features", features > 0);
      // Counts the features whose id FeatureRegistry reports as enabled; the row turns active once
      // at least one is.
      long enabled = FeatureRegistry.getAllFeatures().stream().filter(f -> FeatureRegistry.isEnabled(f.id())).count();
      this.drawStatus(gui, font, rx, y += lineH, enabled + "/" + features + " Enabled", enabled > 0L);
      this.drawStatus(gui, font, rx, y += lineH, "Social Hub", bootstrap.friends() != null);
      this.drawStatus(gui, font, rx, y += lineH, "Marketplace", bootstrap.marketplace() != null);
      this.drawStatus(gui, font, rx, y += lineH, "Cosmetics", bootstrap.capes() != null);
      this.drawStatus(gui, font, rx, y += lineH, "Accounts", bootstrap.profiles() != null);
      y += lineH;
      y += 6;
      // Milliseconds become whole seconds here: 3,725,000 ms gives 3725 s, printed below as 1h 2m
      // 5s (3725/3600, then 125/60, then 3725%60).
      long uptime = bootstrap.getUptimeMs() / 1000L;
      DrawStringCompat.draw(gui, font, class_2561.method_43470("§fSystem Status"), 10, 64, 0);
      DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Uptime: " + uptime / 3600L + "h " + uptime % 3600L / 60L + "m " + uptime % 60L + "s"), 10, y += 14, 0);
      DrawStringCompat.draw(gui, font, class_2561.method_43470("FPS: " + fps), 10, y += lineH, fpsColor);
      DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Memory: " + PerformanceManager.getMemoryUsage()), 10, y += lineH, 0);
   }

   /**
    * State shows only through the §a or §8 prefix chosen by the flag; the colour argument stays 0.
    */
   private void drawStatus(class_332 gui, class_327 font, int x, int y, String label, boolean enabled) {
      DrawStringCompat.draw(gui, font, class_2561.method_43470((enabled ? "§a" : "§8") + label), x, y, 0);
   }
}
