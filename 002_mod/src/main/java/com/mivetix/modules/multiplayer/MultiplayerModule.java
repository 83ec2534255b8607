package com.mivetix.modules.multiplayer;

import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;

/**
 * The multiplayer feature module that HeroModules loads beside the other feature modules. It
 * takes every hook with its default; the multiplayer features themselves live in the core's
 * social managers.
 */
public class MultiplayerModule implements HeroModule {
    @Override public String id() { return "hero:multiplayer"; }
    @Override public String name() { return "Multiplayer"; }
    @Override public String version() { return "0.1.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.OTHER; }
    @Override public String description() { return "Friends, guilds, parties and voice sessions in multiplayer"; }
}
