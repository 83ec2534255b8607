/*
 * Keeps registry-style data in memory as a map from a key path to its name and value map, filled
 * only by setValue. The readers look paths up exactly as stored, so a path differing in case or
 * separator is not found; enumerateSubKeys instead scans every stored path for ones under the
 * given path.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistryReader {
    private static final Logger log = LoggerFactory.getLogger(RegistryReader.class);
    private final Map<String, Map<String, String>> registry = new ConcurrentHashMap<>();

    public String readKey(String path, String name) {
        if (path == null || name == null) {
            log.warn("readKey called with null arguments");
            return null;
        }
        Map<String, String> keyValues = registry.get(path);
        if (keyValues == null) {
            log.warn("Registry path not found: {}", path);
            return null;
        }
        return keyValues.get(name);
    }

    public boolean keyExists(String path) {
        if (path == null) {
            return false;
        }
        return registry.containsKey(path);
    }

    public List<String> enumerateSubKeys(String path) {
        if (path == null) {
            log.warn("enumerateSubKeys called with null path");
            return new ArrayList<>();
        }
        List<String> subKeys = new ArrayList<>();
        for (String key : registry.keySet()) {
            // A child path may use either separator after the parent, but only a backslash splits
            // deeper levels: with stored paths A\B\C and A\B\D, path A gives the one subkey B.
            if (key.startsWith(path + "\\") || key.startsWith(path + "/")) {
                String sub = key.substring(path.length() + 1);
                int idx = sub.indexOf('\\');
                // An index of zero, from a doubled backslash, keeps the whole remainder.
                if (idx > 0) {
                    sub = sub.substring(0, idx);
                }
                if (!subKeys.contains(sub)) {
                    subKeys.add(sub);
                }
            }
        }
        log.info("Enumerated {} subkeys under {}", subKeys.size(), path);
        return subKeys;
    }

    public Map<String, String> enumerateValues(String path) {
        if (path == null) {
            log.warn("enumerateValues called with null path");
            return new HashMap<>();
        }
        Map<String, String> values = registry.get(path);
        // A copy is returned, and an unknown path gives an empty map rather than null.
        return values != null ? new HashMap<>(values) : new HashMap<>();
    }

    public void setValue(String path, String name, String value) {
        // A null path, name or value throws here, since ConcurrentHashMap accepts no null keys or
        // values.
        registry.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(name, value);
    }
}
