/*
 * Declares the module registry, keyed by id. Lookups by id, category or all return ModuleContainer
 * wrappers, while getByType returns the HeroModule itself.
 */
package com.mivetix.api.module;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Registry of the loaded modules, keyed by module id.
 */
public interface ModuleManager {

    void register(HeroModule module);

    void unregister(String id);

    Optional<ModuleContainer> get(String id);

    <T extends HeroModule> Optional<T> getByType(Class<T> type);

    List<ModuleContainer> getAll();

    Set<ModuleContainer> getByCategory(ModuleCategory category);

    int enabledCount();

    int loadedCount();
}
