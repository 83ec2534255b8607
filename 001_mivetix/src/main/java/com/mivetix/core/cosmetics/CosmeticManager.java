package com.mivetix.core.cosmetics;

/**
 * The cosmetics entry that the mod's bootstrap creates and reports as loaded.
 */
public class CosmeticManager {
}
