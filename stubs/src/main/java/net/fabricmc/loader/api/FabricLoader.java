package net.fabricmc.loader.api;

import net.fabricmc.loader.StandInHost;

/** Stand-in for the Fabric loader's API: which mods the stand-in host loaded. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return StandInHost.loader();
    }

    boolean isModLoaded(String id);
}
