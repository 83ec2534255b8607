/*
 * Builds JVM command-line arguments from a Minecraft version, a loader name and a RAM size, then
 * appends extra arguments held in a shared thread-safe list. Both generate methods use the same
 * layout: heap flags, two system properties, garbage-collector flags, and then the custom
 * arguments in insertion order.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JvmArgumentGenerator {

    private static final Logger log = LoggerFactory.getLogger(JvmArgumentGenerator.class);
    private final CopyOnWriteArrayList<String> customArgs = new CopyOnWriteArrayList<>();

    public List<String> generate(String mcVersion, String loader, int ramMB) {
        if (mcVersion == null) mcVersion = "1.20";
        if (loader == null) loader = "vanilla";

        // The heap is clamped to 512–32768 MB and the initial heap is half of it. A ramMB of 100
        // gives -Xms256M -Xmx512M, and 4096 gives -Xms2048M -Xmx4096M.
        int heapRam = Math.max(512, Math.min(ramMB, 32768));
        List<String> args = new ArrayList<>();
        args.add("-Xms" + (heapRam / 2) + "M");
        args.add("-Xmx" + heapRam + "M");

        args.add("-Dminecraft.client.version=" + mcVersion);
        args.add("-Dhero.loader=" + loader);

        // Optimized GC flags
        args.add("-XX:+UseG1GC");
        args.add("-XX:MaxGCPauseMillis=50");
        args.add("-XX:+UnlockExperimentalVMOptions");
        args.add("-XX:+DisableExplicitGC");

        // Custom args
        args.addAll(customArgs);

        log.debug("Generated {} JVM args for mc={}, loader={}, ram={}MB", args.size(), mcVersion, loader, ramMB);
        return List.copyOf(args);
    }

    /**
     * Same as generate, except that gcType names the collector flag after -XX:+ and defaults to
     * UseG1GC when null or blank. Passing UseParallelGC yields -XX:+UseParallelGC.
     */
    public List<String> generateWithProfile(String mcVersion, String loader, int ramMB, String gcType) {
        if (gcType == null || gcType.isBlank()) gcType = "UseG1GC";
        int heapRam = Math.max(512, Math.min(ramMB, 32768));
        List<String> args = new ArrayList<>();
        args.add("-Xms" + (heapRam / 2) + "M");
        args.add("-Xmx" + heapRam + "M");
        args.add("-Dminecraft.client.version=" + (mcVersion != null ? mcVersion : "1.20"));
        args.add("-Dhero.loader=" + (loader != null ? loader : "vanilla"));
        args.add("-XX:+" + gcType);
        args.add("-XX:MaxGCPauseMillis=50");
        args.add("-XX:+UnlockExperimentalVMOptions");
        args.add("-XX:+DisableExplicitGC");
        args.addAll(customArgs);
        log.debug("Generated {} JVM args with GC={}", args.size(), gcType);
        return List.copyOf(args);
    }

    /**
     * Arguments are trimmed and kept in order, duplicates included. Every later call to either
     * generate method includes them.
     */
    public void addCustomArg(String arg) {
        if (arg != null && !arg.isBlank()) {
            customArgs.add(arg.trim());
            log.info("Added custom JVM arg: {}", arg.trim());
        }
    }

    public List<String> getCustomArgs() {
        return List.copyOf(customArgs);
    }

    public void clearCustomArgs() {
        customArgs.clear();
        log.info("Cleared all custom JVM args");
    }
}
