package com.mivetix.api.config;

/**
 * Gives out the configs of the client, one per namespace and name.
 */
public interface ConfigManager {

    /** Returns the config for namespace and name, loaded from disk when it was saved before. */
    Config create(String namespace, String name);

    void saveAll();
}
