/*
 * Holds mods by id as immutable ModInfo values and reports to ModDiagnostics. enable and disable
 * swap in a copy with the flag flipped through a compare-and-replace, retrying until they win or
 * find nothing to change, so diagnostics count only real state changes. The find and search
 * methods filter a live view of the map.
 */
package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class ModRegistry {
    private static final Logger log = LoggerFactory.getLogger(ModRegistry.class);

    private final ConcurrentMap<String, ModInfo> mods = new ConcurrentHashMap<>();
    private final ModDiagnostics diagnostics;

    /** Registrations, enables and disables are counted in the diagnostics. */
    public ModRegistry(ModDiagnostics diagnostics) {
        this.diagnostics = diagnostics;
    }

    public boolean register(ModInfo mod) {
        if (mod == null) {
            return false;
        }
        // putIfAbsent keeps the first mod under an id; a duplicate id returns false and is not
        // counted.
        boolean added = mods.putIfAbsent(mod.id(), mod) == null;
        if (added) diagnostics.recordRegistration();
        return added;
    }

    public boolean unregister(String modId) {
        // Removal is not recorded in diagnostics.
        return mods.remove(modId) != null;
    }

    public ModInfo get(String modId) {
        return mods.get(modId);
    }

    public List<ModInfo> all() {
        return List.copyOf(mods.values());
    }

    public List<ModInfo> findByLoader(String loader) {
        if (loader == null) {
            return List.of();
        }
        // Matching is exact and case-sensitive, and a mod with a null loader never matches.
        return mods.values().stream()
                .filter(m -> loader.equals(m.loader()))
                .collect(Collectors.toUnmodifiableList());
    }

    public List<ModInfo> findByAuthor(String author) {
        if (author == null) {
            return List.of();
        }
        return mods.values().stream()
                .filter(m -> author.equals(m.author()))
                .collect(Collectors.toUnmodifiableList());
    }

    public void enable(String modId) {
        ModInfo existing = mods.get(modId);
        if (existing != null && !existing.enabled()) {
            // The arguments must keep ModInfo's field order, with only the last one, enabled,
            // changed.
            ModInfo updated = new ModInfo(existing.id(), existing.name(), existing.version(),
                    existing.loader(), existing.author(), existing.description(), true);
            // replace fails if another thread changed the entry after the read; the retry re-reads
            // and stops if the mod was removed or is already enabled, so a change made by racing
            // calls is counted once.
            if (!mods.replace(modId, existing, updated)) {
                enable(modId);
                return;
            }
            diagnostics.recordEnable();
            log.info("Enabled mod: {}", modId);
        }
    }

    public void disable(String modId) {
        ModInfo existing = mods.get(modId);
        if (existing != null && existing.enabled()) {
            ModInfo updated = new ModInfo(existing.id(), existing.name(), existing.version(),
                    existing.loader(), existing.author(), existing.description(), false);
            // Same retry as in enable, applied to the disabled state.
            if (!mods.replace(modId, existing, updated)) {
                disable(modId);
                return;
            }
            diagnostics.recordDisable();
            log.info("Disabled mod: {}", modId);
        }
    }

    public boolean isEnabled(String modId) {
        ModInfo mod = mods.get(modId);
        return mod != null && mod.enabled();
    }

    public int count() {
        return mods.size();
    }

    public List<ModInfo> search(String query) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        String lower = query.toLowerCase();
        // Case-insensitive substring match on id, name or author, using the default locale; for
        // example, the query "Core" matches id "mycore-lib". A null or blank query returns
        // nothing.
        return mods.values().stream()
                .filter(m -> m.id().toLowerCase().contains(lower)
                        || m.name().toLowerCase().contains(lower)
                        || m.author().toLowerCase().contains(lower))
                .collect(Collectors.toUnmodifiableList());
    }
}
