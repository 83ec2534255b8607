/*
 * Draws a live performance readout. It shows four label/value rows: frame rate, JVM heap use,
 * entity count and render distance. Each value is colored green, yellow or red by fixed
 * thresholds, and a fixed list of tips follows. method_25426 adds only a Close button. Every
 * figure is read again on each method_25394 call, so nothing is cached between frames.
 * drawIndicator is the shared helper that puts the grey label and the colored value on one row.
 */
package com.mivetix.mod.screen;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.MinecraftFPS;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class HeroPerformanceScreen extends class_437 {

    private static final Logger log = LoggerFactory.getLogger(HeroPerformanceScreen.class);

    /**
     * Colors are packed ARGB with an alpha byte of 0xFF, so they draw fully opaque.
     */
    private static final int COLOR_GREEN  = 0xFF55FF55;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_RED    = 0xFFFF5555;

    public HeroPerformanceScreen() {
        super(class_2561.method_43470("Performance Monitor"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        class_310 mc = class_310.method_1551();
        MiveTixMod.getBootstrap().player();

        // Rows start at y 40 and step 14 pixels. After the last indicator, an extra 8 pixels
        // separate the tips heading.
        int y = 40, lineH = 14;

        int fps = MinecraftFPS.get();
        // 60 or more is green, 30 to 59 is yellow and below 30 is red, so 45 fps shows yellow.
        int fpsColor = fps >= 60 ? COLOR_GREEN : fps >= 30 ? COLOR_YELLOW : COLOR_RED;
        drawIndicator(gui, font, "FPS", String.valueOf(fps), fpsColor, 10, y);
        y += lineH;

        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, integer-divided to whole MiB, so fractions are dropped.
        // Math.max keeps the percentage from dividing by a zero max. For example, 1536 of 4096 MB
        // gives 37 percent, which is green.
        long usedMB  = (rt.totalMemory() - rt.freeMemory()) / 1048576;
        long maxMB   = rt.maxMemory() / 1048576;
        int  memPct  = (int)(usedMB * 100 / Math.max(1, maxMB));
        int  memColor = memPct < 60 ? COLOR_GREEN : memPct < 85 ? COLOR_YELLOW : COLOR_RED;
        drawIndicator(gui, font, "Memory", usedMB + "/" + maxMB + " MB", memColor, 10, y);
        y += lineH;

        // When field_1687 is null the count falls back to 0, and the row shows green.
        int entityCount = mc.field_1687 != null ? mc.field_1687.method_18120() : 0;
        int entityColor = entityCount < 200 ? COLOR_GREEN : entityCount < 500 ? COLOR_YELLOW : COLOR_RED;
        drawIndicator(gui, font, "Entities", String.valueOf(entityCount), entityColor, 10, y);
        y += lineH;

        // At or above 12 chunks is green, 6 to 11 is yellow and below 6 is red, so 8 chunks shows
        // yellow.
        int renderDist = mc.field_1690.method_38521();
        int rdColor = renderDist >= 12 ? COLOR_GREEN : renderDist >= 6 ? COLOR_YELLOW : COLOR_RED;
        drawIndicator(gui, font, "Render Distance", renderDist + " chunks", rdColor, 10, y);
        y += lineH + 8;

        DrawStringCompat.draw(gui, font, "§fOptimization Tips", 10, y, 0); y += 14;
        DrawStringCompat.draw(gui, font, "§7- Lower render distance to 6-8 chunks", 10, y, 0); y += 12;
        DrawStringCompat.draw(gui, font, "§7- Disable particles and smooth lighting", 10, y, 0); y += 12;
        DrawStringCompat.draw(gui, font, "§7- Use Fast graphics over Fancy", 10, y, 0); y += 12;
        DrawStringCompat.draw(gui, font, "§7- Close unused programs", 10, y, 0); y += 12;
        DrawStringCompat.draw(gui, font, "§7- Allocate more RAM in launcher settings", 10, y, 0); y += 12;
    }

    private void drawIndicator(class_332 gui, class_327 font, String label, String value, int color, int x, int y) {
        // The value's x offset is the measured width of the label plus colon and space, so the
        // value starts right after the label text.
        DrawStringCompat.draw(gui, font, "§7" + label + ": ", x, y, 0);
        DrawStringCompat.draw(gui, font, value, x + font.method_1727(label + ": "), y, color);
    }
}
