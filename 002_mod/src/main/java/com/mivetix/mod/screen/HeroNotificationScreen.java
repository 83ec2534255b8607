/*
 * Shows the NotificationCenter's active notifications with a Dismiss button each in the upper
 * half, and its most recent history entries in the lower half. The bootstrap's companion unread
 * count sits under the title. The shown field records the active list the Dismiss buttons were
 * built from. method_25394 compares it with a fresh getActive each frame and calls method_41843
 * when they differ, so notifications added or removed elsewhere get matching buttons without any
 * press here.
 */
package com.mivetix.mod.screen;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.core.notification.NotificationEventBus.NotificationEvent;
import com.mivetix.core.notification.NotificationHistory.HistoryEntry;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;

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
 * The core's notification centre: active notifications with a Dismiss button each, and the most
 * recent ones that left, with how they left.
 */
@Environment(EnvType.CLIENT)
public class HeroNotificationScreen extends class_437 {

    /**
     * The largest number of history entries requested for the lower list.
     */
    private static final int RECENT = 5;

    /** The active notifications the Dismiss buttons were built for. */
    private List<NotificationEvent> shown = List.of();

    public HeroNotificationScreen() {
        super(class_2561.method_43470("Notifications"));
    }

    private static NotificationCenter center() {
        return MiveTix.getInstance().services().require(NotificationCenter.class);
    }

    /** Active rows stop above the recent list, which takes the lower half. */
    private int activeBottom() {
        // With field_22790 at 240 this is 120. Active rows starting at 42 stop past it, and the
        // history heading goes 16 below it.
        return this.field_22790 / 2;
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        int y = 42;
        // Saved before the buttons are built, so method_25394 can tell when the active list has
        // changed.
        shown = center().getActive();
        for (NotificationEvent event : shown) {
            // Same cut-off as the drawn rows, so each Dismiss button sits beside its notification
            // in 14-pixel steps.
            if (y > activeBottom()) break;
            method_37063(class_4185.method_46430(class_2561.method_43470("Dismiss"), btn -> {
                // The lambda captures this event, so it dismisses by that event's id.
                center().dismiss(event.id());
                method_41843();
            }).method_46433(this.field_22789 - 60, y - 2).method_46437(50, 12).method_46431());
            y += 14;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Clear All"), btn -> {
            center().clearAll();
            method_41843();
        }).method_46433(this.field_22789 / 2 - 40, this.field_22790 - 30).method_46437(80, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        // Runs before drawing, so this frame's widgets already match the list. An equal list keeps
        // the existing buttons.
        if (!center().getActive().equals(shown)) {
            method_41843();
        }
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        NotificationCenter center = center();

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lNotifications"), 10, 8, 0xFF7C3AED);
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Companion app: " + MiveTixMod.getBootstrap().notifications().unreadCount() + " unread"), 10, 18, 0);

        List<NotificationEvent> active = center.getActive();
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fActive (" + active.size() + ")"), 10, 30, 0);
        if (active.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Nothing new."), 10, 42, 0);
        }
        int y = 42;
        for (NotificationEvent event : active) {
            if (y > activeBottom()) break;
            // Severity picks the colour and is also printed in brackets.
            DrawStringCompat.draw(gui, font, class_2561.method_43470(color(event) + "[" + event.severity() + "] §f" + event.title() + " §7" + event.message()), 10, y, 0);
            y += 14;
        }

        y = activeBottom() + 16;
        // historyCount is the total, while at most RECENT entries are listed below it.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fRecent (" + center.historyCount() + ")"), 10, y, 0);
        for (HistoryEntry entry : center.getHistory(RECENT)) {
            // Each line moves y down 12 before drawing, so the first entry sits 12 below the
            // heading. The status name is shown in lower case, followed by the actor.
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + entry.event().title() + " §7" + entry.status().name().toLowerCase() + " by " + entry.actor()), 10, y += 12, 0);
        }
    }

    private static String color(NotificationEvent event) {
        // The switch expression has no default, so every severity constant needs a case here.
        return switch (event.severity()) {
            case LOW -> "§a";
            case NORMAL -> "§b";
            case HIGH -> "§e";
            case CRITICAL -> "§c";
        };
    }
}
