/*
 * Runs a replay recording panel on top of ReplayManager's static calls. Bottom-row buttons start,
 * stop or delete a recording and then call method_41843. Each method_25394 call redraws the title,
 * the current status, the recording count and a scrollable list of names. The scroll field is
 * shared by the render and wheel handlers: the wheel only changes the offset, and rendering clips
 * rows to the band between y 50 and 50 pixels above the bottom.
 */
package com.mivetix.mod.screen;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.feature.replay.ReplayManager;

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
public class HeroReplayScreen extends class_437 {

    /**
     * Pixel offset applied to the list, kept at 0 or more by method_25401.
     */
    private int scroll = 0;

    public HeroReplayScreen() {
        super(class_2561.method_43470("Replay Studio"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        int cx = this.field_22789 / 2;

        // The three action buttons sit 40 pixels above the bottom at x offsets -160, -60 and +10
        // from the center. With widths 90, 60 and 80, this leaves 10-pixel gaps between them.
        method_37063(class_4185.method_46430(class_2561.method_43470("Start Recording"), btn -> {
            ReplayManager.startRecording();
            method_41843();
        }).method_46433(cx - 160, this.field_22790 - 40).method_46437(90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Stop"), btn -> {
            ReplayManager.stopRecording();
            method_41843();
        }).method_46433(cx - 60, this.field_22790 - 40).method_46437(60, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Delete Last"), btn -> {
            ReplayManager.deleteRecording(0);
            method_41843();
        }).method_46433(cx + 10, this.field_22790 - 40).method_46437(80, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lReplay Studio"), 10, 8, 0xFF7C3AED);
        // While recording, a fixed green line replaces ReplayManager.getStatus.
        String status = ReplayManager.isRecording() ? "§a● Recording…" : "§7" + ReplayManager.getStatus();
        DrawStringCompat.draw(gui, font, class_2561.method_43470(status), 10, 22, 0);
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Recording sessions: " + ReplayManager.getRecordings().size()), 10, 40, 0);

        List<String> recordings = ReplayManager.getRecordings();
        int y = 56 - scroll;
        if (recordings.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No recordings yet — hit Start Recording."), 20, y, 0);
        } else {
            for (String rec : recordings) {
                // Rows scrolled above y 50 are skipped but still advance y, so later rows keep
                // their spacing. For example, scroll 12 puts the first row at 44, which is hidden,
                // and the second at 56.
                if (y < 50)  { y += 12; continue; }
                // Drawing stops 50 pixels above the bottom, clear of the button row at 40.
                if (y > this.field_22790 - 50) break;
                DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + rec), 20, y, 0);
                y += 12;
            }
        }
    }

    public boolean method_25401(double mx, double my, double sx, double sy) {
        // A positive sy lowers the offset by 12 pixels per unit, truncated to an int, and never
        // below 0. From 24, sy 1 gives 12 and sy -1 gives 36.
        scroll = Math.max(0, scroll - (int)(sy * 12));
        return true;
    }
}
