package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves Java version requirements and compatibility.
 * Determines minimum Java versions for Minecraft versions
 * and validates compatibility between versions.
 */
public final class VersionResolver {

    private static final Logger log = LoggerFactory.getLogger(VersionResolver.class);

    private static final Map<String, String> MC_JAVA_MIN = new ConcurrentHashMap<>();
    private static final Map<String, String> MC_JAVA_RECOMMENDED = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> MC_LOADERS = new ConcurrentHashMap<>();

    static {
        MC_JAVA_MIN.put("1.21", "21");
        MC_JAVA_MIN.put("1.20", "17");
        MC_JAVA_MIN.put("1.19", "17");
        MC_JAVA_MIN.put("1.18", "17");
        MC_JAVA_MIN.put("1.17", "16");
        MC_JAVA_MIN.put("1.16", "8");

        MC_JAVA_RECOMMENDED.put("1.21", "21");
        MC_JAVA_RECOMMENDED.put("1.20", "21");
        MC_JAVA_RECOMMENDED.put("1.19", "17");
        MC_JAVA_RECOMMENDED.put("1.18", "17");
        MC_JAVA_RECOMMENDED.put("1.17", "16");
        MC_JAVA_RECOMMENDED.put("1.16", "11");

        MC_LOADERS.put("1.21", List.of("fabric", "forge", "neoforge", "quilt"));
        MC_LOADERS.put("1.20", List.of("fabric", "forge", "neoforge", "quilt"));
        MC_LOADERS.put("1.19", List.of("fabric", "forge", "quilt"));
        MC_LOADERS.put("1.18", List.of("fabric", "forge", "quilt"));
        MC_LOADERS.put("1.17", List.of("fabric", "forge"));
        MC_LOADERS.put("1.16", List.of("fabric", "forge"));
    }

    /**
     * Resolves version requirements for a Minecraft version.
     *
     * @param mcVersion the Minecraft version
     * @param loader    the mod loader
     * @return version requirement information
     */
    public VersionRequirement resolve(String mcVersion, String loader) {
        if (mcVersion == null || mcVersion.isBlank()) {
            return new VersionRequirement("", loader != null ? loader : "", "8", "8", false);
        }

        String min = getMinJava(mcVersion);
        String rec = getRecommendedJava(mcVersion);
        String resolvedLoader = loader != null ? loader : "vanilla";
        boolean compatible = isCompatible(mcVersion, rec);

        log.debug("Resolved version: mc={}, loader={}, min={}, rec={}, compatible={}",
                mcVersion, resolvedLoader, min, rec, compatible);

        return new VersionRequirement(mcVersion, resolvedLoader, min, rec, compatible);
    }

    /**
     * Gets the minimum required Java version for a Minecraft version.
     *
     * @param mcVersion the Minecraft version
     * @return minimum Java version (or "8" as default)
     */
    public String getRequiredJavaVersion(String mcVersion) {
        if (mcVersion == null) {
            return "8";
        }
        return MC_JAVA_MIN.getOrDefault(releaseLine(mcVersion), "8");
    }

    /**
     * Gets the mod loaders supported by a Minecraft version.
     *
     * @param mcVersion the Minecraft version
     * @return list of supported loaders
     */
    public List<String> getSupportedLoaders(String mcVersion) {
        if (mcVersion == null) {
            return List.of();
        }
        return MC_LOADERS.getOrDefault(releaseLine(mcVersion), List.of("vanilla"));
    }

    /**
     * Checks if a Java version is compatible with a Minecraft version.
     *
     * @param mcVersion   the Minecraft version
     * @param javaVersion the Java version
     * @return true if compatible
     */
    public boolean isCompatible(String mcVersion, String javaVersion) {
        if (mcVersion == null || javaVersion == null) {
            return false;
        }

        try {
            // The feature release is compared: "17.0.2" is 17, and the old form "1.8.0_392" is 8.
            String feature = javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion;
            int javaVer = Integer.parseInt(feature.split("\\D", 2)[0]);
            int minVer = Integer.parseInt(getRequiredJavaVersion(mcVersion));
            return javaVer >= minVer;
        } catch (NumberFormatException e) {
            log.warn("Failed to parse version numbers: mc={}, java={}", mcVersion, javaVersion);
            return false;
        }
    }

    /**
     * Gets the minimum Java version for a Minecraft version.
     *
     * @param mcVersion the Minecraft version
     * @return minimum Java version
     */
    public String getMinJava(String mcVersion) {
        if (mcVersion == null) {
            return null;
        }
        return MC_JAVA_MIN.get(releaseLine(mcVersion));
    }

    /**
     * Gets the recommended Java version for a Minecraft version.
     *
     * @param mcVersion the Minecraft version
     * @return recommended Java version
     */
    public String getRecommendedJava(String mcVersion) {
        if (mcVersion == null) {
            return null;
        }
        return MC_JAVA_RECOMMENDED.get(releaseLine(mcVersion));
    }

    /**
     * The tables are kept per release line, so "1.20.4" and "1.20-pre1" are looked up as "1.20".
     */
    private static String releaseLine(String mcVersion) {
        String[] parts = mcVersion.split("[.-]");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : mcVersion;
    }
}
