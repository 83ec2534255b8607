package com.mivetix.core.cosmetics;

/**
 * The cosmetics registry that the mod's bootstrap creates beside the CosmeticManager.
 */
public class CosmeticRegistry {
}
