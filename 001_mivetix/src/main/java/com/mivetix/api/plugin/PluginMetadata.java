package com.mivetix.api.plugin;

import com.mivetix.common.util.Version;

import java.util.Set;

/**
 * What a plugin says about itself; the same fields as the plugin manifest the SDK writes.
 */
public record PluginMetadata(String id, String name, Version version, String description,
                             Set<String> authors, Set<String> dependencies,
                             Set<String> optionalDependencies, String license, String website,
                             String repository, Version minHeroVersion,
                             Set<String> minecraftVersions, Set<String> loaderTypes) {
}
