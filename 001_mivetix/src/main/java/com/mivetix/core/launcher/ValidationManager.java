package com.mivetix.core.launcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks a profile against the launcher settings before it launches, and the form of a Minecraft
 * version before it installs.
 */
public class ValidationManager {

    /**
     * Releases such as "1.21" or "1.20.4", their "-pre1" and "-rc1" builds, and snapshots such as
     * "24w14a".
     */
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?(-(pre|rc)\\d+)?|\\d{2}w\\d{2}[a-z]");

    private final RegistryManager registryManager;
    private final ConfigurationManager configurationManager;

    public ValidationManager(RegistryManager registryManager, ConfigurationManager configurationManager) {
        this.registryManager = registryManager;
        this.configurationManager = configurationManager;
    }

    /**
     * One entry per check, in this order: the profile is registered, a Java path is set, and the
     * profile asks for at least the 512 MB the launcher allocates at the least.
     */
    public Map<String, Boolean> validateAll(String profileId) {
        LauncherProfile profile = registryManager.getProfile(profileId);
        Map<String, Boolean> results = new LinkedHashMap<>();
        results.put("profile", profile != null);
        results.put("javaPath", !configurationManager.getJavaPath().isBlank());
        results.put("memory", profile != null && profile.ramMB() >= 512);
        return results;
    }

    public boolean validateVersion(String mcVersion) {
        return mcVersion != null && VERSION.matcher(mcVersion).matches();
    }
}
