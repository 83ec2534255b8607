package com.mivetix.mod;

import com.mivetix.api.cloud.CloudSync;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.mod.cloud.CloudSyncImpl;
import com.mivetix.modules.accessibility.AccessibilityModule;
import com.mivetix.modules.builder.BuilderModule;
import com.mivetix.modules.creator.CreatorModule;
import com.mivetix.modules.marketplace.MarketplaceModule;
import com.mivetix.modules.multiplayer.MultiplayerModule;
import com.mivetix.modules.performance.PerformanceModule;
import com.mivetix.modules.profiles.ProfilesModule;
import com.mivetix.modules.redstone.RedstoneModule;
import com.mivetix.modules.replay.ReplayModule;
import com.mivetix.modules.resourcepack.ResourcePackModule;
import com.mivetix.modules.screenshot.ScreenshotModule;
import com.mivetix.modules.sdk.SdkModule;
import com.mivetix.modules.shader.ShaderModule;
import com.mivetix.modules.updater.UpdaterModule;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HeroModules {
    private static final Logger log = LoggerFactory.getLogger(HeroModules.class);
    private static HeroModules INSTANCE;
    private final Map<String, HeroModule> modules = new LinkedHashMap<>();
    private CloudSyncImpl cloudSync;

    public void initialize() {
        // Set before any module is registered, so hooks that call HeroModules.get() see this
        // instance. During registration, get(id) finds only the modules registered earlier.
        INSTANCE = this;
        // This order is the order the hooks run in and the map's insertion order. A failing module
        // does not stop the ones after it.
        register(new PerformanceModule());
        register(new BuilderModule());
        register(new RedstoneModule());
        register(new ResourcePackModule());
        register(new MultiplayerModule());
        register(new ReplayModule());
        register(new CreatorModule());
        register(new MarketplaceModule());
        register(new AccessibilityModule());
        register(new ScreenshotModule());
        register(new ShaderModule());
        register(new ProfilesModule());
        register(new SdkModule());
        register(new UpdaterModule());

        try {
            // If this throws, cloudSync stays null and cloud() returns null.
            cloudSync = new CloudSyncImpl();
            log.info("Cloud sync {}", cloudSync.isConfigured() ? "configured" : "not configured (set a token in config/mivetix_cloud.properties)");
        } catch (Throwable t) {
            log.warn("Cloud sync init failed: {}", t.getMessage());
        }

        // Counts only modules whose hooks all succeeded.
        log.info("Initialized {} Hero Client modules", modules.size());
    }

    /**
     * The core's module loader runs construct, config, services and events and registers the
     * module in the core's ModuleManager; then pre-init, init and post-init run, and the module is
     * enabled through its container. The module is stored only if all of them pass; hooks that
     * already ran are not undone. It is also registered with the core's lifecycle, so it gets
     * onShutdown when the core stops. A repeated id replaces the earlier entry.
     */
    private void register(HeroModule module) {
        try {
            MiveTix core = MiveTix.getInstance();
            core.services().require(ModuleLoader.class).load(module);
            ModuleContainer container = core.moduleManager().get(module.id())
                    .filter(c -> c.module() == module)
                    .orElseThrow(() -> new IllegalStateException("the module loader did not load it"));
            module.onPreInit();
            module.onInit();
            module.onPostInit();
            container.enable();
            if (!container.isEnabled()) throw new IllegalStateException("onEnable failed");
            core.lifecycleManager().register(module);
            modules.put(module.id(), module);
            log.info("Module '{}' ({}) v{} enabled", module.name(), module.id(), module.version());
        } catch (Throwable t) {
            // Only the message is logged, without the stack trace.
            log.warn("Module '{}' failed to enable: {}", module.id(), t.getMessage());
        }
    }

    /**
     * Runs each module's tick once; a failing module is logged and the others still tick.
     */
    public void tick() {
        for (HeroModule module : modules.values()) {
            try {
                module.tick();
            } catch (RuntimeException e) {
                log.warn("Module '{}' tick failed: {}", module.id(), e.getMessage());
            }
        }
    }

    /**
     * Returns null for an unknown id. A wrong T fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends HeroModule> T get(String id) { return (T) modules.get(id); }
    /**
     * Null until initialize() has run.
     */
    public static HeroModules get() { return INSTANCE; }
    /**
     * Unmodifiable snapshot. Map.copyOf does not keep insertion order.
     */
    public Map<String, HeroModule> all() { return Map.copyOf(modules); }
    public CloudSync cloud() { return cloudSync; }
}
