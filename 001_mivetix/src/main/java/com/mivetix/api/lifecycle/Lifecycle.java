package com.mivetix.api.lifecycle;

/**
 * Callbacks for the lifecycle phases; each does nothing unless overridden.
 */
public interface Lifecycle {

    default void onPreInit() {
    }

    default void onInit() {
    }

    default void onPostInit() {
    }

    default void onEnable() {
    }

    default void onDisable() {
    }

    default void onShutdown() {
    }
}
