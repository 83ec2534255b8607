/*
 * Keeps registered plugins in one map and their lifecycle state in a second map, both keyed by
 * plugin ID. Plugins enter through register, either directly or from jars that loadFromDirectory
 * finds, and they start as LOADED. enable, disable and reload call the plugin's onEnable and
 * onDisable hooks and record ENABLED, DISABLED or ERRORED. A failing hook is logged, not thrown,
 * so callers learn of it only from the stored state.
 */
package com.mivetix.core.plugin;

import com.mivetix.api.module.ModuleState;
import com.mivetix.api.plugin.Plugin;
import com.mivetix.api.plugin.PluginManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.plugin.runtime.PluginClassLoader;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PluginManagerImpl implements PluginManager {
    private static final Logger log = LoggerFactory.getLogger(PluginManagerImpl.class);
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, ModuleState> pluginStates = new ConcurrentHashMap<>();

    @Override
    public void register(Plugin plugin) {
        String id = plugin.id();
        // putIfAbsent makes the duplicate check and the insert one atomic step, so two concurrent
        // registrations of the same ID cannot both succeed; the state is written only after the
        // plugin is stored.
        if (plugins.putIfAbsent(id, plugin) != null) throw new IllegalArgumentException("Plugin already registered: " + id);
        pluginStates.put(id, ModuleState.LOADED);
        log.info("Registered plugin: {} v{}", plugin.name(), plugin.version());
    }

    @Override
    public void unregister(String id) { disable(id); plugins.remove(id); pluginStates.remove(id); }

    @Override
    public Optional<Plugin> get(String id) { return Optional.ofNullable(plugins.get(id)); }

    @Override
    public List<Plugin> getAll() { return List.copyOf(plugins.values()); }

    @Override
    public List<Plugin> getLoaded() {
        // Returns every registered plugin except those whose enable failed, so LOADED and DISABLED
        // ones are included; an ERRORED state lasts until a later enable succeeds.
        return plugins.values().stream()
            .filter(p -> pluginStates.getOrDefault(p.id(), ModuleState.LOADED) != ModuleState.ERRORED)
            .collect(Collectors.toList());
    }

    @Override
    public void enable(String id) {
        Plugin plugin = plugins.get(id);
        if (plugin == null) return;
        ModuleState current = pluginStates.getOrDefault(id, ModuleState.LOADED);
        // A plugin already ENABLED is not enabled twice, while an ERRORED or DISABLED one gets
        // another onEnable call.
        if (current == ModuleState.ENABLED) return;
        try {
            plugin.onEnable();
            pluginStates.put(id, ModuleState.ENABLED);
            log.info("Enabled plugin: {} ({})", plugin.name(), id);
        } catch (Exception e) {
            // A failing onEnable marks the plugin ERRORED, which drops it from getLoaded.
            pluginStates.put(id, ModuleState.ERRORED);
            log.error(e, "Failed to enable plugin: {} ({})", plugin.name(), id);
        }
    }

    @Override
    public void disable(String id) {
        Plugin plugin = plugins.get(id);
        if (plugin == null) return;
        try {
            plugin.onDisable();
            // DISABLED is written even when the plugin was only LOADED; if onDisable throws, the
            // previous state is kept.
            pluginStates.put(id, ModuleState.DISABLED);
            log.info("Disabled plugin: {} ({})", plugin.name(), id);
        } catch (Exception e) {
            log.error(e, "Failed to disable plugin: {} ({})", plugin.name(), id);
        }
    }

    @Override
    public void reload(String id) { disable(id); enable(id); }

    @Override
    public void loadFromDirectory(Path directory) {
        // A missing path or a plain file is ignored without logging; only entries matching *.jar
        // are visited. A jar names its plugin classes in META-INF/services/<Plugin's class name>,
        // one a line, as java.util.ServiceLoader reads them; each is created with its public
        // no-argument constructor and registered (LOADED).
        if (!Files.isDirectory(directory)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.jar")) {
            for (Path jar : stream) {
                try {
                    log.info("Scanning plugin: {}", jar.getFileName());
                    // Each jar gets its own loader, named after the jar's file name rather than a
                    // plugin ID, and the loader's parent is the class loader of this class.
                    PluginClassLoader loader = new PluginClassLoader(jar.getFileName().toString(),
                            new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
                    URL services = loader.findResource("META-INF/services/" + Plugin.class.getName());
                    if (services == null) {
                        // A jar without the services file has its loader closed at once, which
                        // also removes that loader from the shared set that PluginClassLoader
                        // searches.
                        loader.close();
                        continue;
                    }
                    try (InputStream in = services.openStream()) {
                        // \R splits on any line break, so files with CRLF or LF endings are read
                        // the same way.
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                            // Text from a # onward is dropped and the rest is trimmed:
                            // "com.a.MyPlugin  # main" yields "com.a.MyPlugin", and a line that
                            // holds only a comment is skipped.
                            String className = line.replaceFirst("#.*", "").trim();
                            if (className.isEmpty()) continue;
                            // The class is initialised through the jar's loader. A class that is
                            // not a Plugin, has no no-argument constructor or repeats a registered
                            // ID throws here; that skips the jar's remaining lines, but plugins
                            // already registered from the jar stay registered.
                            register(Class.forName(className, true, loader).asSubclass(Plugin.class)
                                    .getDeclaredConstructor().newInstance());
                        }
                    }
                } catch (Exception e) {
                    // A failure is limited to one jar, so the loop carries on with the next one.
                    log.error(e, "Failed to scan plugin: {}", jar.getFileName());
                }
            }
        } catch (Exception e) { log.error(e, "Failed to scan plugin directory: {}", directory); }
    }

    @Override
    public int loadedCount() { return plugins.size(); }

    @Override
    public int enabledCount() {
        // Counts the states equal to ENABLED; unregister removes an ID's state together with its
        // plugin.
        return (int) pluginStates.values().stream().filter(s -> s == ModuleState.ENABLED).count();
    }
}
