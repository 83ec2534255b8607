package com.mivetix.api.module;

/**
 * The area a module belongs to.
 */
public enum ModuleCategory {
    CORE,
    PERFORMANCE,
    UI,
    ACCESSIBILITY,
    BUILDER,
    REDSTONE,
    REPLAY,
    RESOURCE_PACK,
    CREATOR,
    MARKETPLACE,
    OTHER
}
