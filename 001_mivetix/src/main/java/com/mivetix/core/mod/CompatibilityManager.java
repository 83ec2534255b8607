/*
 * Decides whether a mod runs on a game version from three maps keyed by mod id: its loader,
 * explicit per-version overrides, and a list of compatible versions. checkCompatibility consults
 * an override before the list, while getCompatibleMods reads only the list.
 * addCompatibilityOverride writes both maps, which keeps the two queries in agreement.
 */
package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CompatibilityManager {
    private static final Logger log = LoggerFactory.getLogger(CompatibilityManager.class);

    private final ConcurrentMap<String, String> loaders = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Map<String, Boolean>> overrides = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<String>> compatibleWith = new ConcurrentHashMap<>();

    /**
     * A mod with no registered loader is reported with loader "unknown", and a mod with neither an
     * override nor a list entry is incompatible.
     */
    public CompatibilityCheck checkCompatibility(String modId, String mcVersion) {
        Map<String, Boolean> modOverrides = overrides.getOrDefault(modId, Map.of());
        if (modOverrides.containsKey(mcVersion)) {
            return new CompatibilityCheck(modId, mcVersion, modOverrides.get(mcVersion),
                    loaders.getOrDefault(modId, "unknown"));
        }
        boolean compatible = compatibleWith.getOrDefault(modId, List.of()).contains(mcVersion);
        return new CompatibilityCheck(modId, mcVersion, compatible,
                loaders.getOrDefault(modId, "unknown"));
    }

    public List<String> checkLoaders(String modId) {
        String loader = loaders.get(modId);
        // Yields an empty list for an unregistered mod and otherwise a one-element list, since
        // each mod keeps a single loader.
        return loader == null ? List.of() : List.of(loader);
    }

    public List<String> getCompatibleMods(String loader, String mcVersion) {
        // A mod without a registered loader never matches, because loader.equals(null) is false,
        // and the result order follows the map's iteration.
        return compatibleWith.entrySet().stream()
                .filter(e -> loader.equals(loaders.get(e.getKey()))
                        && e.getValue().contains(mcVersion))
                .map(Map.Entry::getKey)
                .toList();
    }

    public void addCompatibilityOverride(String modId, String mcVersion, boolean compatible) {
        overrides.compute(modId, (k, v) -> {
            var map = v == null ? new ConcurrentHashMap<String, Boolean>() : new ConcurrentHashMap<>(v);
            map.put(mcVersion, compatible);
            return map;
        });
        // The version is listed when the override says compatible and unlisted when it says not.
        compatibleWith.compute(modId, (k, v) -> {
            if (v == null) {
                return compatible ? List.of(mcVersion) : null;
            }
            // Example: with the list [1.19], an override of 1.20 as true gives [1.19, 1.20], and a
            // later override of 1.20 as false removes it again; removing the last version leaves
            // an empty list stored rather than an absent entry.
            if (compatible != v.contains(mcVersion)) {
                var newList = new ArrayList<>(v);
                if (compatible) newList.add(mcVersion); else newList.remove(mcVersion);
                return List.copyOf(newList);
            }
            return v;
        });
        log.info("Compatibility override for {} on {}: {}", modId, mcVersion, compatible);
    }

    public void registerMod(String modId, String loader) {
        loaders.put(modId, loader);
    }
}
