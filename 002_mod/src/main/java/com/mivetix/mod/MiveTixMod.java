/*
 * Wires the client mod into Fabric at startup and keeps the shared instances in static fields.
 * onInitializeClient wraps each setup step in HeroCrashHandler.safeRun and runs them in order:
 * compatibility, bootstrap, saved feature settings, overlay, keybinds, the end-of-tick handler,
 * the stopping handler, conflict and compatibility checks, startup notifications and the title
 * screen button. Later steps and callbacks read the statics that earlier steps set, so the tick
 * handler checks bootstrap, its initialized flag and keybindManager before using them. Other
 * classes, such as FeatureRouter, reach the overlay and bootstrap through the static getters.
 */
package com.mivetix.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.config.ConflictDetector;
import com.mivetix.mod.config.HeroConfig;
import com.mivetix.mod.feature.perfstats.PerformanceManager;
import com.mivetix.mod.feature.notification.NotificationManager;
import com.mivetix.mod.keybind.KeybindManager;
import com.mivetix.mod.overlay.HeroOverlay;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/**
 * Loaded only in the client environment. Fabric calls onInitializeClient once as the client entry
 * point.
 */
@Environment(EnvType.CLIENT)
public class MiveTixMod implements ClientModInitializer {

    private static final Logger log = LoggerFactory.getLogger(MiveTixMod.class);

    /**
     * Static so that the static getters and the registered callbacks can reach them. Each one is
     * assigned by a single step of onInitializeClient.
     */
    private static net.minecraft.class_310 mc;
    private static MiveTixBootstrap bootstrap;
    private static HeroOverlay overlay;
    private static KeybindManager keybindManager;

    @Override
    public void onInitializeClient() {
        // Set up before the first safeRun call, since every later step runs through the crash
        // handler.
        HeroCrashHandler.init();

        HeroCrashHandler.safeRun("MiveTix", "initialize compatibility", () -> {
            com.mivetix.mod.compat.ModCompatibility.initialize();
            log.info("Initializing Hero Client Mod");
        });

        HeroCrashHandler.safeRun("MiveTix", "initialize Minecraft instance", () -> {
            mc = net.minecraft.class_310.method_1551();
        });

        // The field is assigned before initialize runs. If initialize throws, bootstrap still
        // holds an instance whose isInitialized is false, which is why the tick handler checks
        // that flag and not only for null.
        HeroCrashHandler.safeRun("MiveTix", "initialize bootstrap", () -> {
            bootstrap = new MiveTixBootstrap();
            bootstrap.initialize();
        });

        HeroCrashHandler.safeRun("MiveTix", "load feature config", () -> {
            com.mivetix.mod.modmenu.FeatureRegistry.load();
            com.mivetix.mod.hud.HudLayout.load();
            // The performance switches the settings screen saved are given back to the loaded
            // performance module; a switch never saved keeps the module's own state.
            HeroConfig settings = new HeroConfig();
            String saved;
            // Each key is read with a null default, so a missing key skips its setter.
            // Boolean.parseBoolean turns any text other than true, in any case, into false.
            if ((saved = settings.get("perf.fps_optimizer", null)) != null) PerformanceManager.setFpsOptimizer(Boolean.parseBoolean(saved));
            if ((saved = settings.get("perf.entity_culling", null)) != null) PerformanceManager.setEntityCulling(Boolean.parseBoolean(saved));
            if ((saved = settings.get("perf.particle_reduction", null)) != null) PerformanceManager.setParticleReduction(Boolean.parseBoolean(saved));
        });

        HeroCrashHandler.safeRun("MiveTix", "initialize overlay", () -> {
            // Built after the bootstrap because it takes that instance. Visibility starts from
            // overlay.enabled, which defaults to true when the key is missing, and the overlay is
            // then registered as a HUD render callback.
            overlay = new HeroOverlay(bootstrap);
            overlay.setVisible(new HeroConfig().getBoolean("overlay.enabled", true));
            HudRenderCallback.EVENT.register(overlay);
        });

        HeroCrashHandler.safeRun("MiveTix", "register keybinds", () -> {
            keybindManager = new KeybindManager(bootstrap);
            keybindManager.registerAll();
        });

        HeroCrashHandler.safeRun("MiveTix", "register tick handler", () -> {
            // Runs at the end of every client tick. Module ticks and the router's queued tasks run
            // only once the bootstrap is initialized; the FPS value and the freelook update run
            // regardless.
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                HeroCrashHandler.safeRun("MiveTix", "tick", () -> {
                    if (bootstrap != null && bootstrap.isInitialized()) {
                        bootstrap.onTick();
                        if (keybindManager != null) {
                            keybindManager.getRouter().processGameTick();
                        }
                    }
                    if (client != null && client.field_1724 != null) {
                        com.mivetix.mod.MinecraftFPS.set(client.method_47599());
                    }
                    // Update freelook camera angles every tick from the cursor offset to the window centre
                    if (client != null && com.mivetix.mod.feature.freelook.FreelookFeature.isActive()) {
                        // Any Exception here is dropped, so a failure skips only this tick's
                        // camera change and never reaches safeRun.
                        try {
                            // The value from method_41753 is mapped to sens = v × 0.6 + 0.2, and
                            // scale is sens cubed times 8. For v = 0.5, sens is 0.5 and scale is
                            // 1.0, so a cursor 100 units right of centre gives dx = 100 × 1.0 ×
                            // 0.15 = 15 for the yaw this tick.
                            double sens = client.field_1690.method_42495().method_41753() * 0.6 + 0.2;
                            double scale = sens * sens * sens * 8.0;
                            net.minecraft.class_312 mh = client.field_1729;
                            double cx = client.method_22683().method_4480() / 2.0;
                            double cy = client.method_22683().method_4507() / 2.0;
                            double dx = (mh.method_1603() - cx) * scale * 0.15;
                            double dy = (mh.method_1604() - cy) * scale * 0.15;
                            com.mivetix.mod.feature.freelook.FreelookFeature.addCameraYaw((float) dx);
                            com.mivetix.mod.feature.freelook.FreelookFeature.addCameraPitch((float) dy);
                        } catch (Exception ignored) {}
                    }
                });
            });
        });

        HeroCrashHandler.safeRun("MiveTix", "register shutdown handler", () -> {
            // Shuts the bootstrap down when the client stops. Only null is checked, so this also
            // runs when initialize had failed.
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                if (bootstrap != null) bootstrap.shutdown();
            });
        });

        HeroCrashHandler.safeRun("MiveTix", "check conflicts", () -> {
            // The only place check runs. FeatureRouter.handleHeroConflicts later just reads the
            // results recorded here.
            ConflictDetector.check();
            if (ConflictDetector.hasConflicts()) {
                log.warn("Incompatible mods detected. Some features may be unstable.");
            }
        });

        HeroCrashHandler.safeRun("MiveTix", "check compatibility", () -> {
            if (com.mivetix.mod.compat.ModCompatibility.hasIssues()) {
                log.warn("[Compat] {} feature(s) have compatibility issues",
                    com.mivetix.mod.compat.ModCompatibility.issueCount());
                for (var issue : com.mivetix.mod.compat.ModCompatibility.getIssues()) {
                    log.warn("[Compat] Feature '{}': [{}] {}", issue.feature(), issue.severity(), issue.details());
                }
            }
        });

        log.info("Hero Client Mod initialized");

        HeroCrashHandler.safeRun("MiveTix", "show startup notification", () -> {
            NotificationManager.success("Hero Client v1.9.5 loaded successfully!");
            NotificationManager.info("Press H for keybinds, R for Dashboard");
        });

        HeroCrashHandler.safeRun("MiveTix", "register title screen button", this::registerTitleScreenButton);
    }

    /**
     * Adds a button that opens the dashboard screen to every class_442 screen, after that screen
     * finishes its init. The button is attached by reflection because no direct call is used.
     */
    private void registerTitleScreenButton() {
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof net.minecraft.class_442 titleScreen) {
                try {
                    net.minecraft.class_4185 btn = net.minecraft.class_4185.method_46430(
                            net.minecraft.class_2561.method_43470("§d§lHero Client"),
                            b -> client.method_1507(new com.mivetix.mod.screen.HeroDashboardScreen())
                    ).method_46437(120, 20).method_46431();
                    btn.method_46421(titleScreen.field_22789 / 2 - 60);
                    btn.method_46419(titleScreen.field_22790 / 4 + 96);
                    boolean added = false;
                    // The outer loop tries each child type name and the inner loop each method
                    // name, which makes up to four lookups on class_437 itself. A missing class or
                    // method is skipped and the first one found is invoked. If invoke throws, the
                    // exception escapes to the outer catch, which logs a warning and leaves the
                    // button off the screen.
                    for (String childType : new String[]{"net.minecraft.client.gui.components.Renderable", "net.minecraft.client.gui.components.Widget"}) {
                        try {
                            Class<?> childClass = Class.forName(childType);
                            for (String methodName : new String[]{"addRenderableWidget", "addWidget"}) {
                                try {
                                    java.lang.reflect.Method m = net.minecraft.class_437.class.getDeclaredMethod(methodName, childClass);
                                    m.setAccessible(true);
                                    m.invoke(titleScreen, btn);
                                    added = true;
                                    break;
                                } catch (NoSuchMethodException ignored) {}
                            }
                            if (added) break;
                        } catch (ClassNotFoundException ignored) {}
                    }
                    // Fallback used only when no method was invoked. The button is appended to the
                    // first field among children, renderables and widgets that exists and holds a
                    // List. Any exception for one field, including a missing field, moves on to
                    // the next name.
                    if (!added) {
                        for (String fieldName : new String[]{"children", "renderables", "widgets"}) {
                            try {
                                java.lang.reflect.Field f = net.minecraft.class_437.class.getDeclaredField(fieldName);
                                f.setAccessible(true);
                                Object list = f.get(titleScreen);
                                if (list instanceof java.util.List<?> widgetList) {
                                    @SuppressWarnings("unchecked")
                                    java.util.List<? super net.minecraft.class_4185> buttonList = (java.util.List<? super net.minecraft.class_4185>) widgetList;
                                    buttonList.add(btn);
                                    added = true;
                                    break;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    if (!added) {
                        log.warn("Could not add Hero Client button to title screen");
                    }
                } catch (Exception e) {
                    log.warn("Could not create title screen button", e);
                }
            }
        });
    }

    public static MiveTixBootstrap getBootstrap() { return bootstrap; }
    public static HeroOverlay getOverlay() { return overlay; }
    public static KeybindManager getKeybindManager() { return keybindManager; }
    public static net.minecraft.class_310 getMc() { return mc; }

    /**
     * Does nothing while mc is still null; otherwise it passes the screen to method_1507.
     */
    public static void openScreen(net.minecraft.class_437 screen) {
        if (mc != null) mc.method_1507(screen);
    }
}
