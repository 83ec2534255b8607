package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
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
        // The version comes from the dpkg database where there is one; the path is the first of
        // /usr/bin/NAME, /usr/lib/NAME and /usr/share/NAME that exists. A package is installed
        // when dpkg says so, or, without dpkg, when its path exists.
        String version = "";
        boolean installed = false;
        try {
            for (String entry : Files.readString(Path.of("/var/lib/dpkg/status")).split("\n\n")) {
                if (entry.startsWith("Package: " + packageName + "\n")
                        && entry.contains("\nStatus: install ok installed")) {
                    installed = true;
                    version = entry.replaceFirst("(?s).*\nVersion: ([^\n]*).*", "$1");
                }
            }
        } catch (IOException e) {
            log.debug("No dpkg database: {}", e.getMessage());
        }
        String path = Stream.of("/usr/bin/", "/usr/lib/", "/usr/share/").map(dir -> dir + packageName)
                .filter(p -> Files.exists(Path.of(p))).findFirst().orElse("");
        PackageInfo info = new PackageInfo(packageName, version, path, installed || !path.isEmpty());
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
        // Each runtime under /usr/lib/jvm with a release file, once however many links name it.
        // The newer runtime is listed first. A fresh list is built on every call, so callers may
        // change it.
        try (Stream<Path> homes = Files.list(Path.of("/usr/lib/jvm"))) {
            for (Path home : homes.map(PackageLocator::realPath).distinct().sorted().toList()) {
                Properties release = new Properties();
                try (var in = Files.newBufferedReader(home.resolve("release"))) {
                    release.load(in);
                } catch (IOException e) {
                    continue;
                }
                runtimes.add(new JavaRuntime(home.toString(),
                        release.getProperty("JAVA_VERSION", "0").replace("\"", ""),
                        release.getProperty("IMPLEMENTOR", "").replace("\"", "")));
            }
        } catch (IOException e) {
            log.warn("Cannot list /usr/lib/jvm: {}", e.getMessage());
        }
        runtimes.sort(Comparator.comparing((JavaRuntime r) -> Version.parse(r.version().split("_")[0])).reversed());
        log.info("Located {} Java runtimes", runtimes.size());
        return runtimes;
    }

    /**
     * Locates Minecraft installations.
     * @return list of Minecraft paths
     */
    public List<String> locateMinecraft() {
        List<String> paths = new ArrayList<>();
        // Those of the usual places that exist on this machine.
        String home = System.getProperty("user.home");
        for (String path : List.of("/usr/share/minecraft", "/opt/minecraft", home + "/.minecraft")) {
            if (Files.isDirectory(Path.of(path))) {
                paths.add(path);
            }
        }
        log.info("Located Minecraft at {} paths", paths.size());
        return paths;
    }

    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path;
        }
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
