package com.mivetix.core.plugin.runtime;

import java.util.Set;

/**
 * Which classes a sandboxed plugin may use: everything except the ones that start processes or
 * reach past the language's access rules.
 */
public class PluginIsolationPolicy {
    private static final Set<String> DENIED_CLASSES = Set.of("java.lang.Runtime", "java.lang.ProcessBuilder");
    private static final Set<String> DENIED_PACKAGES = Set.of("java.lang.reflect.", "java.lang.invoke.", "sun.", "jdk.internal.");

    public boolean isClassAllowed(String className) {
        return !DENIED_CLASSES.contains(className) && DENIED_PACKAGES.stream().noneMatch(className::startsWith);
    }
}
