package com.mivetix.api.plugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Keeps the registered plugins by id and moves them between loaded, enabled and disabled.
 */
public interface PluginManager {

    /** Registers a plugin as loaded; a second plugin with the same id is rejected. */
    void register(Plugin plugin);

    /** Disables the plugin and forgets it. */
    void unregister(String id);

    Optional<Plugin> get(String id);

    List<Plugin> getAll();

    /** The registered plugins whose last enable did not fail. */
    List<Plugin> getLoaded();

    void enable(String id);

    void disable(String id);

    void reload(String id);

    /** Loads the plugin jars found in a directory. */
    void loadFromDirectory(Path directory);

    int loadedCount();

    int enabledCount();
}
