package com.mivetix.api.module;

/**
 * Where a registered module stands.
 */
public enum ModuleState {
    LOADED,
    ENABLED,
    DISABLED,
    ERRORED
}
