package com.mivetix.core.versionmanager;

import com.mivetix.core.javamanager.VersionResolver;

import java.util.List;

/**
 * Answers Java and mod loader questions for a Minecraft version from the Java manager's tables.
 */
public final class CompatibilityEngine {
    private final VersionResolver versionResolver;

    public CompatibilityEngine(VersionResolver versionResolver) {
        this.versionResolver = versionResolver;
    }

    public boolean checkLoaderCompatibility(String versionId, String loader) {
        return getCompatibleLoaders(versionId).contains(loader);
    }

    public String getMinJavaVersion(String versionId) {
        return versionResolver.getRequiredJavaVersion(versionId);
    }

    /**
     * No release line has an upper Java bound, so this is null.
     */
    public String getMaxJavaVersion(String versionId) {
        return null;
    }

    public List<String> getCompatibleLoaders(String versionId) {
        return versionResolver.getSupportedLoaders(versionId);
    }
}
