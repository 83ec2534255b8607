/*
 * Holds capability name-to-value strings in a concurrent map. Null names or values are refused on
 * registration, and reads given a null name return null, false or an empty map instead of failing.
 * Names use dotted prefixes as categories, which getCapabilitiesByCategory filters on.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CapabilityRegistry {

    private static final Logger log = LoggerFactory.getLogger(CapabilityRegistry.class);
    private final ConcurrentHashMap<String, String> capabilities = new ConcurrentHashMap<>();

    public void registerCapability(String name, String value) {
        if (name == null || value == null) {
            log.warn("Attempted to register null capability name or value");
            return;
        }
        // A name already present has its value replaced.
        capabilities.put(name, value);
        log.info("Registered capability: {} = {}", name, value);
    }

    public String getCapability(String name) {
        if (name == null) {
            return null;
        }
        return capabilities.get(name);
    }

    public boolean hasCapability(String name) {
        if (name == null) {
            return false;
        }
        return capabilities.containsKey(name);
    }

    public Map<String, String> getAll() {
        // An unmodifiable snapshot; later registrations do not change it.
        return Map.copyOf(capabilities);
    }

    public Map<String, String> getCapabilitiesByCategory(String category) {
        if (category == null) {
            return Map.of();
        }
        return capabilities.entrySet().stream()
                .filter(e -> e.getKey().startsWith(category + "."))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void clear() {
        capabilities.clear();
        log.info("Cleared all capabilities");
    }

    public int size() {
        return capabilities.size();
    }
}
