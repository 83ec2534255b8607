/*
 * Wraps one HeroModule together with its lifecycle state, which starts as LOADED. enable and
 * disable call the module's own hooks, and if a hook throws they catch it and set the state to
 * ERRORED. toggle picks one of the two from the current state.
 */
package com.mivetix.core.module;

import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleState;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Implementation of ModuleContainer.
 * <p>
 * Wraps a HeroModule with lifecycle state and metadata.
 * Handles enable/disable operations and state transitions.
 */
public class ModuleContainerImpl implements ModuleContainer {

    private static final Logger log = LoggerFactory.getLogger(ModuleContainerImpl.class);

    private final String id;
    private final HeroModule module;
    /**
     * Changed only by enable and disable. ENABLED is set only after onEnable returns normally.
     */
    private ModuleState state;

    public ModuleContainerImpl(HeroModule module) {
        this.id = module.id();
        this.module = module;
        this.state = ModuleState.LOADED;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public HeroModule module() {
        return module;
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public boolean isEnabled() {
        return state == ModuleState.ENABLED;
    }

    @Override
    public void enable() {
        // This guard stops onEnable from running twice. A container in LOADED, DISABLED or ERRORED
        // still runs onEnable.
        if (state == ModuleState.ENABLED) {
            return;
        }

        try {
            module.onEnable();
            // Because this runs only after onEnable returns, a throwing hook leaves the state as
            // ERRORED, never ENABLED.
            state = ModuleState.ENABLED;
            log.info("Enabled module: {} ({})", module.name(), id);
        } catch (Exception e) {
            state = ModuleState.ERRORED;
            log.error(e, "Failed to enable module: {} ({})", module.name(), id);
        }
    }

    @Override
    public void disable() {
        // Only DISABLED returns early, so a container that was never enabled (LOADED) or is
        // ERRORED still runs onDisable.
        if (state == ModuleState.DISABLED) {
            return;
        }

        try {
            module.onDisable();
            state = ModuleState.DISABLED;
            log.info("Disabled module: {} ({})", module.name(), id);
        } catch (Exception e) {
            state = ModuleState.ERRORED;
            log.error(e, "Failed to disable module: {} ({})", module.name(), id);
        }
    }

    @Override
    public void toggle() {
        // ERRORED counts as not enabled, so toggling an errored container retries enable.
        if (isEnabled()) {
            disable();
        } else {
            enable();
        }
    }
}
