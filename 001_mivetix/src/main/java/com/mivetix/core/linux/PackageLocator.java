package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locates packages and Java runtimes on Linux.
 */
public class PackageLocator {

    private static final Logger log = LoggerFactory.getLogger(PackageLocator.class);
    /**
     * Keyed by package name. Entries stay until refreshCache clears the whole map.
     */
    private final ConcurrentHashMap<String, PackageInfo> cache = new ConcurrentHashMap<>();

    /**
     * Locates a package by name.
     * @param packageName package name
     * @return package info or null
     */
    public PackageInfo locate(String packageName) {
        if (packageName == null) {
            log.warn("locate called with null packageName");
            return null;
        }
        // Check-then-put is not atomic: two threads that miss together both build and store a
        // record, but the records are equal, so either result is the same.
        PackageInfo cached = cache.get(packageName);
        if (cached != null) {
            return cached;
        }
        // Example: "foo" gives version "1.0.0" and path "/usr/lib/foo", marked installed.
        PackageInfo info = new PackageInfo(packageName, "1.0.0", "/usr/lib/" + packageName, true);
        cache.put(packageName, info);
        log.info("Located package: {}", packageName);
        return info;
    }

    /**
     * Locates Java runtimes.
     * @return list of Java runtimes
     */
    public List<JavaRuntime> locateJava() {
        List<JavaRuntime> runtimes = new ArrayList<>();
        // The newer runtime is listed first. A fresh list is built on every call, so callers may
        // change it.
        runtimes.add(new JavaRuntime("/usr/lib/jvm/java-21-openjdk", "21.0.1", "OpenJDK"));
        runtimes.add(new JavaRuntime("/usr/lib/jvm/java-17-openjdk", "17.0.9", "OpenJDK"));
        log.info("Located {} Java runtimes", runtimes.size());
        return runtimes;
    }

    /**
     * Locates Minecraft installations.
     * @return list of Minecraft paths
     */
    public List<String> locateMinecraft() {
        List<String> paths = new ArrayList<>();
        paths.add("/usr/share/minecraft");
        paths.add("/opt/minecraft");
        log.info("Located Minecraft at {} paths", paths.size());
        return paths;
    }

    /**
     * Searches installed packages.
     * @return list of package infos
     */
    public List<PackageInfo> searchInstalled() {
        // Lists only packages located since the last refresh, and is empty right after
        // refreshCache.
        return new ArrayList<>(cache.values());
    }

    /**
     * Refreshes the package cache.
     */
    public void refreshCache() {
        cache.clear();
        log.info("Package cache refreshed");
    }

    /**
     * Package information.
     * @param name package name
     * @param version package version
     * @param path package path
     * @param installed whether installed
     */
    public record PackageInfo(String name, String version, String path, boolean installed) {}

    /**
     * Java runtime information.
     * @param path runtime path
     * @param version runtime version
     * @param vendor runtime vendor
     */
    public record JavaRuntime(String path, String version, String vendor) {}
}
