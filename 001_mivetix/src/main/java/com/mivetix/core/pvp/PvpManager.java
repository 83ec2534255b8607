package com.mivetix.core.pvp;

/**
 * Created by the mod's bootstrap over the PvpStore it builds, like the other gameplay managers.
 */
public class PvpManager {

    private final PvpStore store;

    public PvpManager(PvpStore store) {
        this.store = store;
    }
}
