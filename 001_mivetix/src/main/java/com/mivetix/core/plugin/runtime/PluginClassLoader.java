/*
 * A URLClassLoader for one plugin jar that can also serve its classes to other plugin loaders.
 * Each instance joins a static set when it is constructed and leaves that set on close. When one
 * loader asks for a class in a package that another loader has opened, the owning loader is
 * searched first, before normal parent-first delegation.
 */
package com.mivetix.core.plugin.runtime;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PluginClassLoader extends URLClassLoader {
    private static final Logger log = LoggerFactory.getLogger(PluginClassLoader.class);
    private final String pluginId;
    private final Set<String> openPackages = new CopyOnWriteArraySet<>();
    /**
     * Shared by all instances and walked by loadClass, so a loader that is never closed stays
     * reachable through this set.
     */
    private static final Set<PluginClassLoader> allLoaders = new CopyOnWriteArraySet<>();

    public PluginClassLoader(String pluginId, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.pluginId = pluginId;
        allLoaders.add(this);
        log.info("Created classloader for plugin: {}", pluginId);
    }

    public String pluginId() { return pluginId; }

    public void openPackage(String packageName) { openPackages.add(packageName); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (PluginClassLoader loader : allLoaders) {
            if (loader != this) {
                // The package is everything before the last dot, so "com.a.Util" gives "com.a"; a
                // name without a dot falls in the empty package.
                String pkg = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "";
                if (loader.openPackages.contains(pkg)) {
                    // Only the loader's own classes are asked for, so two loaders that open the
                    // same package do not call each other. A miss in one loader moves on to the
                    // next, and the search finally falls back to the parent.
                    synchronized (loader.getClassLoadingLock(name)) {
                        Class<?> own = loader.findLoadedClass(name);
                        try { return own != null ? own : loader.findClass(name); } catch (ClassNotFoundException ignored) {}
                    }
                }
            }
        }
        // Reached when no other loader has opened the package, or when none of those that did
        // holds the class.
        return super.loadClass(name, resolve);
    }

    @Override
    public void close() {
        allLoaders.remove(this);
        try {
            super.close();
        } catch (IOException e) {
            log.error(e, "Failed to close classloader for plugin: {}", pluginId);
        }
    }
}
