package com.mivetix.core.capes;

/**
 * The cape system's entry that the mod's bootstrap creates and reports as available. Its work is
 * done by the registry, ownership, renderer, animation and diagnostics classes beside it.
 */
public class CapeManager {
}
