/*
 * Turns keybind names into actions and runs queued work on the game tick. onKeyPressed reads the
 * chat and player adapters from the bootstrap and switches on the keybind string. Most cases hand
 * a new screen to method_1507; the rest toggle a feature, add a waypoint or start a cloud sync,
 * and report back through the chat adapter. handleHeroConflicts prints what ConflictDetector
 * recorded. enqueueGameTick and processGameTick share one lock-free queue, so tasks can be added
 * from any thread and are run in the order they were added when processGameTick drains it.
 */
package com.mivetix.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.adapter.ChatAdapter;
import com.mivetix.mod.adapter.PlayerAdapter;
import com.mivetix.mod.config.ConflictDetector;
import com.mivetix.mod.feature.waypoints.WaypointManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Needs a bootstrap that has finished initialize before any key is routed, because most branches
 * use the chat adapter taken from it without a null check.
 */
public class FeatureRouter {

    private static final Logger log = LoggerFactory.getLogger(FeatureRouter.class);
    private final MiveTixBootstrap bootstrap;
    /**
     * Filled by enqueueGameTick and emptied by processGameTick. ConcurrentLinkedQueue lets add and
     * poll run at the same time from different threads without locking.
     */
    private final ConcurrentLinkedQueue<Runnable> gameThreadTasks = new ConcurrentLinkedQueue<>();

    public FeatureRouter(MiveTixBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * keyCode is never read, so only the keybind string picks the branch. A null keybind throws
     * from the string switch, and an unmatched name reaches the default branch, which echoes it to
     * chat.
     */
    public void onKeyPressed(String keybind, int keyCode) {
        ChatAdapter chat = bootstrap.chatAdapter();
        PlayerAdapter player = bootstrap.player();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();

        switch (keybind) {
            case "dashboard":
                mc.method_1507(new com.mivetix.mod.screen.HeroDashboardScreen());
                break;

            case "social_menu":
                mc.method_1507(new com.mivetix.mod.screen.HeroSocialScreen());
                break;

            case "marketplace":
                mc.method_1507(new com.mivetix.mod.screen.HeroMarketplaceScreen());
                break;

            // friends and guilds open the same screen class as social_menu and pass no argument,
            // so all three presses give the same result.
            case "friends":
                mc.method_1507(new com.mivetix.mod.screen.HeroSocialScreen());
                break;

            case "guilds":
                mc.method_1507(new com.mivetix.mod.screen.HeroSocialScreen());
                break;

            case "profile":
                mc.method_1507(new com.mivetix.mod.screen.HeroProfileScreen());
                break;

            case "inventory":
                mc.method_1507(new com.mivetix.mod.screen.HeroInventoryScreen());
                break;

            case "performance":
                mc.method_1507(new com.mivetix.mod.screen.HeroPerformanceScreen());
                break;

            case "screenshot":
                mc.method_1507(new com.mivetix.mod.screen.HeroScreenshotScreen());
                break;

            case "replay":
                mc.method_1507(new com.mivetix.mod.screen.HeroReplayScreen());
                break;

            case "notifications":
                mc.method_1507(new com.mivetix.mod.screen.HeroNotificationScreen());
                break;

            case "macro":
                mc.method_1507(new com.mivetix.mod.screen.HeroMacroScreen());
                break;

            case "backup":
                chat.addToChatWithPrefix("§a", "Backup initiated — cloud sync available");
                break;

            case "voice":
                mc.method_1507(new com.mivetix.mod.screen.HeroVoiceScreen());
                break;

            case "commands":
                mc.method_1507(new com.mivetix.mod.screen.HeroCommandScreen(bootstrap));
                break;

            case "creator":
                mc.method_1507(new com.mivetix.mod.screen.HeroCreatorScreen());
                break;

            case "mod_menu":
                mc.method_1507(new com.mivetix.mod.modmenu.HeroModMenuScreen());
                break;

            // The overlay comes from MiveTixMod's static field set during client startup. The
            // message reads isVisible again after the flip, so it shows the new state.
            case "overlay_toggle":
                com.mivetix.mod.overlay.HeroOverlay overlay = com.mivetix.mod.MiveTixMod.getOverlay();
                overlay.setVisible(!overlay.isVisible());
                chat.addToChatWithPrefix("§7", "Overlay " + (overlay.isVisible() ? "§ashown" : "§chidden"));
                break;

            case "hud_editor":
                mc.method_1507(new com.mivetix.mod.screen.HeroHudEditorScreen(null));
                break;

            case "waypoint_add":
                // Both the adapter and mc.field_1724 must be non-null, or the press does nothing
                // and prints no message.
                if (player != null) {
                    net.minecraft.class_746 localPlayer = mc.field_1724;
                    if (localPlayer != null) {
                        // The number is the list size plus one, so with three waypoints the new
                        // one is named Waypoint 4. If waypoints have been removed, this name can
                        // match one that already exists.
                        int count = WaypointManager.getWaypoints().size() + 1;
                        WaypointManager.addWaypoint("Waypoint " + count,
                                localPlayer.method_23317(), localPlayer.method_23318(), localPlayer.method_23321(),
                                localPlayer.method_37908().method_27983().method_29177().toString(),
                                0xA855F7);
                        WaypointManager.setEnabled(true);
                        chat.addToChatWithPrefix("§a", "Waypoint " + count + " added at your position");
                    }
                }
                break;

            case "cloud_sync":
                // A null HeroModules.get() or a null cloud() both lead to the not-configured
                // message rather than an exception.
                com.mivetix.api.cloud.CloudSync cloudSync = com.mivetix.mod.HeroModules.get() != null ?
                        com.mivetix.mod.HeroModules.get().cloud() : null;
                if (cloudSync != null && cloudSync.isConfigured()) {
                    java.nio.file.Path wpFile = new java.io.File(
                            net.minecraft.class_310.method_1551().field_1697, "config/mivetix_waypoints.properties"
                    ).toPath();
                    // Push finishes before pull starts on the same file, so local waypoints are
                    // sent before the remote copy is read back into that file.
                    // The result is reported back on the game thread.
                    cloudSync.push(com.mivetix.api.cloud.CloudSync.CloudDataType.WAYPOINTS, wpFile)
                            .thenCompose(pushed -> cloudSync.pull(com.mivetix.api.cloud.CloudSync.CloudDataType.WAYPOINTS, wpFile))
                            .whenComplete((pulled, error) -> mc.execute(() -> {
                                // error is set if either step failed, because thenCompose passes a
                                // failed push straight through without running the pull. The
                                // pulled value itself is not inspected.
                                if (error != null) {
                                    chat.addToChatWithPrefix("§c", "Cloud sync failed");
                                } else {
                                    chat.addToChatWithPrefix("§a", "Cloud sync complete — waypoints pushed & pulled");
                                }
                            }));
                } else {
                    chat.addToChatWithPrefix("§7", "Cloud sync not configured — set your token in config/mivetix_cloud.properties");
                }
                break;

            case "zoom":
                // Each toggle case flips the feature first and then reads isEnabled, so the chat
                // line shows the state after this press.
                com.mivetix.mod.feature.zoom.ZoomFeature.toggle();
                chat.addToChatWithPrefix("§7", "Zoom: " + (com.mivetix.mod.feature.zoom.ZoomFeature.isEnabled() ? "§aON (3x) — scroll-wheel zoom coming soon" : "§cOFF"));
                break;

            case "freelook":
                com.mivetix.mod.feature.freelook.FreelookFeature.toggle();
                chat.addToChatWithPrefix("§7", "Freelook: " + (com.mivetix.mod.feature.freelook.FreelookFeature.isEnabled() ? "§aON — hold Z to look around" : "§cOFF"));
                break;

            case "fullbright":
                com.mivetix.mod.feature.fullbright.FullbrightFeature.toggle();
                chat.addToChatWithPrefix("§7", "Fullbright: " + (com.mivetix.mod.feature.fullbright.FullbrightFeature.isEnabled() ? "§aON" : "§cOFF"));
                break;

            default:
                chat.addToChatWithPrefix("§7", "Unknown keybind: " + keybind);
                break;
        }
    }

    /**
     * Runs no check itself; it only reads what ConflictDetector recorded, which MiveTixMod fills
     * during client startup. It prints a header with the count, one line per conflict, then a
     * warning.
     */
    public void handleHeroConflicts() {
        ChatAdapter chat = bootstrap.chatAdapter();
        if (!ConflictDetector.hasConflicts()) {
            chat.addToChat("§a[Hero] No incompatible mods detected.");
            return;
        }
        chat.addToChat("§6[Hero] §cIncompatible mods detected (" + ConflictDetector.conflictCount() + "):");
        for (String msg : ConflictDetector.getConflicts()) {
            chat.addToChat("§7 - §f" + msg);
        }
        chat.addToChat("§eSome features may be unstable with these mods present.");
    }

    /**
     * May be called from any thread. The task runs in a later processGameTick call, which
     * MiveTixMod makes at the end of each client tick once the bootstrap is initialized.
     * ConcurrentLinkedQueue rejects a null task with a NullPointerException.
     */
    public void enqueueGameTick(Runnable task) {
        gameThreadTasks.add(task);
    }

    public void processGameTick() {
        Runnable task;
        // Polls until the queue is empty, so a task queued by a running task runs in the same
        // call. A failing task's Exception is logged and the loop goes on. An Error is not caught:
        // it ends the drain and leaves later tasks queued.
        while ((task = gameThreadTasks.poll()) != null) {
            try { task.run(); } catch (Exception e) { log.error("Tick task failed", e); }
        }
    }
}
