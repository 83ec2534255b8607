/*
 * Tracks at most one PluginClassLoader per plugin ID and owns a single SandboxController.
 * createLoader builds a loader for a jar and closes any loader it replaces; unload and unloadAll
 * remove loaders from the map and close them.
 */
package com.mivetix.core.plugin.runtime;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginRuntime {
    private static final Logger log = LoggerFactory.getLogger(PluginRuntime.class);
    private final Map<String, PluginClassLoader> loaders = new ConcurrentHashMap<>();
    private final SandboxController sandbox = new SandboxController();

    public PluginClassLoader createLoader(String pluginId, Path pluginJar, ClassLoader parent) {
        try {
            URL[] urls = { pluginJar.toUri().toURL() };
            PluginClassLoader loader = new PluginClassLoader(pluginId, urls, parent);
            // put returns the loader stored earlier, so creating a loader again for the same ID
            // closes the older one after the new one has taken its place.
            PluginClassLoader previous = loaders.put(pluginId, loader);
            if (previous != null) {
                try { previous.close(); } catch (Exception e) { log.error(e, "Failed to close loader for: {}", pluginId); }
            }
            log.info("Created runtime for plugin: {}", pluginId);
            return loader;
        } catch (MalformedURLException e) {
            log.error(e, "Failed to create loader for plugin: {}", pluginId);
            // Callers get null when the jar path cannot be turned into a URL, and no map entry is
            // made.
            return null;
        }
    }

    public PluginClassLoader getLoader(String pluginId) { return loaders.get(pluginId); }

    public SandboxController sandbox() { return sandbox; }

    public void unload(String pluginId) {
        PluginClassLoader loader = loaders.remove(pluginId);
        if (loader != null) {
            try { loader.close(); } catch (Exception e) { log.error(e, "Failed to close loader for: {}", pluginId); }
            log.info("Unloaded runtime for plugin: {}", pluginId);
        }
    }

    public void unloadAll() {
        // Removing entries while iterating the key set is allowed here, because ConcurrentHashMap
        // iterators do not throw on concurrent change.
        for (String id : loaders.keySet()) unload(id);
    }

    public int loadedCount() { return loaders.size(); }
}
