/*
 * Presents a screenshot panel whose buttons call ScreenshotManager.capture, open the screenshots
 * folder through java.awt.Desktop, or flip a Full Screen/Region mode label. method_25394 lists the
 * names from ScreenshotManager.listNames under a count line. The list is offset by the scroll
 * field, which only method_25401 changes, and rows are clipped while drawing.
 */
package com.mivetix.mod.screen;

import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.feature.screenshot.ScreenshotManager;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class HeroScreenshotScreen extends class_437 {

    /**
     * Toggled between Full Screen and Region by the mode button, which reads it for its label.
     */
    private String captureMode = "Full Screen";
    private int scroll = 0;

    public HeroScreenshotScreen() {
        super(class_2561.method_43470("Screenshot Studio"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        int cx = this.field_22789 / 2;

        method_37063(class_4185.method_46430(class_2561.method_43470("Capture Now"), btn -> {
            ScreenshotManager.capture();
        }).method_46433(cx - 150, this.field_22790 - 40).method_46437(80, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Open Folder"), btn -> openFolder())
                .method_46433(cx - 60, this.field_22790 - 40).method_46437(80, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Mode: " + captureMode), btn -> {
            // method_25355 relabels the pressed button in place. The label built in method_25426
            // also comes from captureMode, so running it again keeps the current mode.
            captureMode = captureMode.equals("Full Screen") ? "Region" : "Full Screen";
            btn.method_25355(class_2561.method_43470("Mode: " + captureMode));
        }).method_46433(10, 40).method_46437(110, 20).method_46431());
    }

    private void openFolder() {
        // The folder is resolved under field_1697 and created when absent, so the desktop open
        // call has a directory to open.
        File dir = class_310.method_1551().field_1697.toPath().resolve("screenshots").toFile();
        if (!dir.exists()) dir.mkdirs();
        // Desktop.getDesktop throws in headless or unsupported environments. Any exception here is
        // caught and only logged as a warning.
        try { Desktop.getDesktop().open(dir); } catch (Exception e) {
            LoggerFactory.getLogger(HeroScreenshotScreen.class).warn("Could not open screenshots folder", e);
        }
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;

        List<String> shots = ScreenshotManager.listNames();
        // The count line stays fixed at y 58, while the list and the empty-state message start at
        // 70 and move with scroll.
        int y = 70 - scroll;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7" + shots.size() + " screenshot(s) — press F2 or Capture Now"), 20, 58, 0);
        if (shots.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No screenshots yet — capture one!"), 20, y, 0);
        }
        for (String s : shots) {
            // Rows above y 40 are skipped but still advance y, and drawing stops 50 pixels above
            // the bottom. For example, scroll 36 hides the first row at 34 and draws the second at
            // 46.
            if (y < 40)  { y += 12; continue; }
            if (y > this.field_22790 - 50) break;
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + s), 20, y, 0);
            y += 12;
        }
    }

    public boolean method_25401(double mx, double my, double sx, double sy) {
        // A positive sy scrolls up by 12 pixels per unit, truncated to an int and clamped at 0,
        // with no upper bound.
        scroll = Math.max(0, scroll - (int)(sy * 12));
        return true;
    }
}
