/*
 * Returns a copy of sync data with its path separator rewritten for the target platform, and keeps
 * a set of built-in platform names plus names registered at runtime.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PlatformAdapter {

    private static final Logger log = LoggerFactory.getLogger(PlatformAdapter.class);

    private final ConcurrentMap<String, String> adapters = new ConcurrentHashMap<>();
    private static final Set<String> builtinPlatforms = Set.of("windows", "macos", "linux", "android", "ios");

    public Map<String, String> adapt(String platform, Map<String, String> data) {
        if (platform == null || data == null) return Map.of();
        Map<String, String> result = new HashMap<>(data);
        String lower = platform.toLowerCase();
        // For windows, slashes become backslashes, so a/b turns into a\b; macos and linux do the
        // reverse, and other platforms get the data unchanged. For these three platforms a missing
        // path key is added as an empty string.
        if (lower.equals("windows")) {
            result.put("path", result.getOrDefault("path", "").replace("/", "\\"));
        } else if (lower.equals("macos") || lower.equals("linux")) {
            result.put("path", result.getOrDefault("path", "").replace("\\", "/"));
        }
        // Map.copyOf rejects null keys and values, so data must hold none.
        return Map.copyOf(result);
    }

    public boolean supports(String platform) {
        if (platform == null) return false;
        // Built-in names match in any case, while registered names match only exactly as written.
        return builtinPlatforms.contains(platform.toLowerCase()) || adapters.containsKey(platform);
    }

    public void registerPlatform(String name, String adapterClass) {
        if (name == null || adapterClass == null) return;
        adapters.put(name, adapterClass);
        log.info("Platform adapter registered: {} -> {}", name, adapterClass);
    }

    public Set<String> supportedPlatforms() {
        Set<String> all = new LinkedHashSet<>(builtinPlatforms);
        all.addAll(adapters.keySet());
        return Set.copyOf(all);
    }
}
