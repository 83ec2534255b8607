package com.mivetix.mod.feature.perfstats;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.modules.performance.PerformanceModule;
import com.mivetix.modules.performance.memory.MemoryMonitor;

import java.util.Optional;

/**
 * The settings' performance switches over the loaded performance module ("hero:performance").
 * The FPS optimizer is the module's adaptive render distance, entity culling its culling range,
 * particle reduction its reduction level. The module reads its config again every tick, so the
 * switches that write its config take effect on the next tick. With the module not loaded every
 * switch reads off and does nothing.
 */
public class PerformanceManager {
    private static final Logger log = LoggerFactory.getLogger(PerformanceManager.class);
    private static final String MODULE_ID = "hero:performance";
    /** EntityCuller's largest range: with it no entity the game draws is culled. */
    private static final double NO_CULLING_RANGE = 1024.0;
    /** The reduction level turning particle reduction on gives back: the last one in use. */
    private static int particleLevel = 1;

    private static Optional<PerformanceModule> module() {
        return MiveTix.getInstance().moduleManager().get(MODULE_ID)
                .filter(ModuleContainer::isEnabled)
                .map(c -> (PerformanceModule) c.module());
    }

    /** The config the module loader gave the module: the config manager keeps one per id. */
    private static Config config() {
        return MiveTix.getInstance().configManager().create("modules", MODULE_ID);
    }

    public static String getMemoryUsage() {
        return module().map(PerformanceModule::getMemoryMonitor).map(PerformanceManager::memoryText).orElse("N/A");
    }

    private static String memoryText(MemoryMonitor memory) {
        return String.format("%.0f/%.0f MB (%.0f%%)", memory.getHeapUsedMb(), memory.getHeapMaxMb(), memory.getHeapUsagePercent());
    }

    public static boolean isFpsOptimizerEnabled() {
        return module().map(PerformanceModule::isAdaptiveChunksEnabled).orElse(false);
    }

    public static void setFpsOptimizer(boolean v) {
        if (module().isEmpty()) return;
        config().set("adaptiveChunks", v);
        log.info("FPS optimizer {}", v ? "enabled" : "disabled");
    }

    public static boolean isEntityCullingEnabled() {
        return module().isPresent() && config().getDouble("entityCullingRange", NO_CULLING_RANGE) < NO_CULLING_RANGE;
    }

    /** On gives back the active profile's culling range. */
    public static void setEntityCulling(boolean v) {
        module().ifPresent(m -> {
            config().set("entityCullingRange", v ? (double) m.getActiveProfile().entityCullingRange() : NO_CULLING_RANGE);
            log.info("Entity culling {}", v ? "enabled" : "disabled");
        });
    }

    public static boolean isParticleReductionEnabled() {
        return module().map(m -> m.getParticleReducer().getReductionLevel() > 0).orElse(false);
    }

    /** Off is level 0; the level in use is kept for the next on. */
    public static void setParticleReduction(boolean v) {
        module().ifPresent(m -> {
            int level = m.getParticleReducer().getReductionLevel();
            if (!v && level > 0) particleLevel = level;
            m.setParticleReductionLevel(v ? particleLevel : 0);
            log.info("Particle reduction {}", v ? "enabled" : "disabled");
        });
    }
}
