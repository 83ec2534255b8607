package com.mivetix.core.pvp;

/**
 * The PvP store that the mod's bootstrap builds with its other stores and hands to the PvpManager.
 */
public class PvpStore {
}
