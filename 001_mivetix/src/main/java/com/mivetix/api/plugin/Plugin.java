package com.mivetix.api.plugin;

import com.mivetix.api.module.HeroModule;

/**
 * A plugin: a module from outside the client, described by its metadata and run by the
 * PluginManager.
 */
public interface Plugin extends HeroModule {

    PluginMetadata metadata();
}
