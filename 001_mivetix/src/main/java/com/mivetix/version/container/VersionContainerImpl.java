/*
 * Keeps version adapters ordered by descending priority and returns, for a requested version, the
 * first adapter that can handle it. The copy-on-write list lets lookups iterate a snapshot while
 * registrations replace it.
 */
package com.mivetix.version.container;

import com.mivetix.api.version.MinecraftVersion;
import com.mivetix.api.version.VersionAdapter;
import com.mivetix.api.version.VersionContainer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Concrete implementation of the VersionContainer.
 */
public class VersionContainerImpl implements VersionContainer {

    private static final Logger log = LoggerFactory.getLogger(VersionContainerImpl.class);

    private final List<VersionAdapter> adapters = new CopyOnWriteArrayList<>();
    /**
     * Stays 1.21 until setCurrent is called. It is volatile so other threads see the change.
     */
    private volatile MinecraftVersion currentVersion = MinecraftVersion.parse("1.21");

    @Override
    public void register(VersionAdapter adapter) {
        // The list is re-sorted after each add, and the sort is stable. Registering priorities 5a,
        // 10 and 5b therefore orders them 10, 5a, 5b.
        adapters.add(adapter);
        // Highest priority first
        adapters.sort((left, right) -> Integer.compare(right.priority(), left.priority()));
        log.info("Registered version adapter: {} for {}", adapter.getClass().getSimpleName(), adapter.supportedVersion());
    }

    @Override
    public void unregister(VersionAdapter adapter) {
        adapters.remove(adapter);
    }

    @Override
    public Optional<VersionAdapter> findAdapter(MinecraftVersion version) {
        // The highest-priority adapter that accepts the version wins. The result is empty when
        // none does.
        return adapters.stream()
                .filter(candidate -> candidate.canHandle(version))
                .findFirst();
    }

    @Override
    public Optional<VersionAdapter> findAdapter(String versionString) {
        return findAdapter(MinecraftVersion.parse(versionString));
    }

    @Override
    public List<VersionAdapter> adapters() {
        // The copy is unmodifiable, so callers cannot change the registry through it.
        return List.copyOf(adapters);
    }

    @Override
    public Set<MinecraftVersion> supportedVersions() {
        // Adapters that share a supported version appear once in the set.
        return adapters.stream()
                .map(VersionAdapter::supportedVersion)
                .collect(Collectors.toSet());
    }

    @Override
    public MinecraftVersion currentVersion() {
        return currentVersion;
    }

    @Override
    public void setCurrent(MinecraftVersion version) {
        this.currentVersion = version;
        log.info("Set current version to {}", version);
    }
}
