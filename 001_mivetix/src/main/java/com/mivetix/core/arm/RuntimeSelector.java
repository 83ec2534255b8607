/*
 * Maps architecture names to fixed lists of runtime paths, newest first, and picks the head of the
 * list. The constructor fills the lists, and no shown method changes them. selectRuntime and
 * getRecommendedJava both take the first path and read its version as the text after the last
 * hyphen.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeSelector {

    public record RuntimeMatch(
            String runtimePath,
            String version,
            boolean compatible,
            String architecture
    ) {}

    private static final Logger log = LoggerFactory.getLogger(RuntimeSelector.class);
    /**
     * Keys use the spellings "aarch64", "arm", "x86_64" and "x86"; other spellings such as "amd64"
     * find nothing.
     */
    private final Map<String, List<String>> runtimesByArch = new ConcurrentHashMap<>();

    public RuntimeSelector() {
        runtimesByArch.put("aarch64", List.of(
                "/jdk/aarch64/jdk-21", "/jdk/aarch64/jdk-17", "/jdk/aarch64/jdk-11"));
        runtimesByArch.put("arm", List.of(
                "/jdk/arm/jdk-21", "/jdk/arm/jdk-17"));
        runtimesByArch.put("x86_64", List.of(
                "/jdk/x86_64/jdk-21", "/jdk/x86_64/jdk-17", "/jdk/x86_64/jdk-11", "/jdk/x86_64/jdk-8"));
        runtimesByArch.put("x86", List.of(
                "/jdk/x86/jdk-17", "/jdk/x86/jdk-11", "/jdk/x86/jdk-8"));
    }

    /**
     * Example: "aarch64" picks "/jdk/aarch64/jdk-21" with version "21". A null gives architecture
     * "unknown"; an unlisted name gives an empty path, version "0.0" and compatible false.
     */
    public RuntimeMatch selectRuntime(String architecture) {
        if (architecture == null) {
            return new RuntimeMatch("", "0.0", false, "unknown");
        }
        List<String> runtimes = runtimesByArch.get(architecture);
        if (runtimes == null || runtimes.isEmpty()) {
            log.warn("No runtimes available for architecture: {}", architecture);
            return new RuntimeMatch("", "0.0", false, architecture);
        }
        String best = runtimes.get(0);
        String version = best.substring(best.lastIndexOf('-') + 1);
        log.info("Selected runtime {} for architecture {}", best, architecture);
        return new RuntimeMatch(best, version, true, architecture);
    }

    public boolean isRuntimeCompatible(String runtimePath, String architecture) {
        if (runtimePath == null || architecture == null) {
            return false;
        }
        // The slashes make this match a whole path segment: "/jdk/x86_64/jdk-17" checked against
        // "x86" is false.
        return runtimePath.contains("/" + architecture + "/");
    }

    public List<String> getSupportedRuntimes(String architecture) {
        if (architecture == null) {
            return List.of();
        }
        // Returns the stored immutable list itself, or an empty list for an unlisted architecture.
        return runtimesByArch.getOrDefault(architecture, List.of());
    }

    /**
     * Falls back to "21" for null or unlisted input, where selectRuntime reports "0.0".
     */
    public String getRecommendedJava(String architecture) {
        if (architecture == null) {
            return "21";
        }
        List<String> runtimes = runtimesByArch.get(architecture);
        if (runtimes == null || runtimes.isEmpty()) {
            return "21";
        }
        String best = runtimes.get(0);
        return best.substring(best.lastIndexOf('-') + 1);
    }
}
