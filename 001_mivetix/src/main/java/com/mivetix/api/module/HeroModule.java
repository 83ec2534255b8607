package com.mivetix.api.module;

import com.mivetix.api.config.Config;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.lifecycle.Lifecycle;
import com.mivetix.api.service.ServiceContainer;

/**
 * A feature module. The loader calls onConstruct, onConfig, onServices and onEvents in that
 * order, then the lifecycle phases run; every hook does nothing unless overridden.
 */
public interface HeroModule extends Lifecycle {

    String id();

    String name();

    String version();

    ModuleCategory category();

    default String description() {
        return "";
    }

    default String[] authors() {
        return new String[0];
    }

    /** Ids of the modules that must be enabled before this one. */
    default String[] dependencies() {
        return new String[0];
    }

    default void onConstruct() {
    }

    default void onConfig(Config config) {
    }

    default void onServices(ServiceContainer services) {
    }

    default void onEvents(EventBus eventBus) {
    }

    /** Runs once per client tick while the module is enabled. */
    default void tick() {
    }
}
