/*
 * Drives the core's MacroRecorder and MacroEngine from buttons. Record starts capturing; Stop
 * turns the captured actions into a new Macro, which the engine registers and MacroStorage saves;
 * each listed macro gets Play and Delete. Services are looked up in the container on each use. The
 * message field carries feedback from button presses and from playback completion to method_25394,
 * which draws it at the bottom along with the recorder or engine state. Stop and Delete call
 * method_41843 afterwards, so the per-macro buttons match the engine's list.
 */
package com.mivetix.mod.screen;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.macro.Macro;
import com.mivetix.core.macro.MacroAction;
import com.mivetix.core.macro.MacroEngine;
import com.mivetix.core.macro.MacroRecorder;
import com.mivetix.core.macro.MacroStorage;
import com.mivetix.mod.DrawStringCompat;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The core's macros: record with the macro recorder, and on Stop the captured actions become a
 * macro that the engine registers and the storage saves. Each macro can be played or deleted.
 */
@Environment(EnvType.CLIENT)
public class HeroMacroScreen extends class_437 {

    /**
     * Written both by button presses and by the playback completion callback, and read while
     * drawing.
     */
    private volatile String message = "";

    public HeroMacroScreen() {
        super(class_2561.method_43470("Macros"));
    }

    private static ServiceContainer services() {
        return MiveTix.getInstance().services();
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        MacroEngine engine = services().require(MacroEngine.class);
        MacroRecorder recorder = services().require(MacroRecorder.class);
        int cx = this.field_22789 / 2;

        method_37063(class_4185.method_46430(class_2561.method_43470("Record"), btn -> {
            recorder.startRecording();
            message = "§aRecording…";
        }).method_46433(cx - 160, this.field_22790 - 40).method_46437(70, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Stop"), btn -> {
            recorder.stopRecording();
            List<MacroAction> actions = recorder.getRecordedActions();
            // An empty capture creates no macro and only sets a message.
            if (actions.isEmpty()) {
                message = "§7Nothing recorded.";
            } else {
                // The id takes the current time in milliseconds. The name numbers from the current
                // macro count, so with 3 registered the new one is Macro 4. The third argument is
                // passed true.
                Macro macro = new Macro("macro-" + System.currentTimeMillis(), "Macro " + (engine.getAllMacros().size() + 1), true, actions);
                // Registered with the engine first so it can be played straight away, then saved
                // through MacroStorage.
                engine.register(macro);
                services().require(MacroStorage.class).save(macro);
                message = "§aSaved " + macro.name();
            }
            // Called in both branches, so a newly saved macro gets its Play and Delete buttons.
            method_41843();
        }).method_46433(cx - 80, this.field_22790 - 40).method_46437(70, 20).method_46431());

        // Cancel acts on whatever the engine is running, so it needs no row of its own.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel Playback"), btn -> engine.cancel())
                .method_46433(cx, this.field_22790 - 40).method_46437(100, 20).method_46431());

        int y = 58;
        for (Macro macro : engine.getAllMacros()) {
            // Button rows stop past field_22790 - 56, the same cut-off the drawing pass uses. This
            // leaves room for the bottom buttons at field_22790 - 40.
            if (y > this.field_22790 - 56) break;
            method_37063(class_4185.method_46430(class_2561.method_43470("Play"), btn -> {
                message = "§aPlaying " + macro.name();
                // The message is set to Playing first and then overwritten on completion. A normal
                // finish gives Finished plus the name; a failure gives the exception's message.
                engine.execute(macro).whenComplete((v, e) -> message = e == null ? "§7Finished " + macro.name() : "§c" + e.getMessage());
            }).method_46433(cx + 60, y - 2).method_46437(40, 12).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), btn -> {
                // The macro is removed from both the engine and storage before the rows are
                // rebuilt.
                engine.unregister(macro.id());
                services().require(MacroStorage.class).delete(macro.id());
                method_41843();
            }).method_46433(cx + 105, y - 2).method_46437(40, 12).method_46431());
            y += 14;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        MacroEngine engine = services().require(MacroEngine.class);
        MacroRecorder recorder = services().require(MacroRecorder.class);

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lMacros"), 10, 8, 0xFF7C3AED);
        // Recording takes precedence over playback in the status line, and the action count is
        // read live from the recorder each frame.
        String state = recorder.isRecording() ? "§a● Recording (" + recorder.getRecordedActions().size() + " actions)"
                : engine.isRunning() ? "§e▶ Playing" : "§7Idle";
        DrawStringCompat.draw(gui, font, class_2561.method_43470(state), 10, 24, 0);

        List<Macro> macros = engine.getAllMacros();
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fMacros (" + macros.size() + ")"), 10, 42, 0);
        if (macros.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No macros yet — Record, then Stop."), 10, 58, 0);
        }
        int y = 58;
        for (Macro macro : macros) {
            if (y > this.field_22790 - 56) break;
            // Disabled macros are drawn in a darker colour than enabled ones.
            DrawStringCompat.draw(gui, font, class_2561.method_43470((macro.isEnabled() ? "§f" : "§8") + macro.name()
                    + " §7(" + macro.actions().size() + " actions)"), 10, y, 0);
            y += 14;
        }
        // Skipped until some button or callback has set a message.
        if (!message.isEmpty()) DrawStringCompat.draw(gui, font, class_2561.method_43470(message), 10, this.field_22790 - 14, 0);
    }
}
