/*
 * Keeps the game instances in a concurrent map keyed by a short generated id and works with
 * collaborators passed in at construction: creation allocates storage and counts the event,
 * deletion counts the event, and duplication copies profile links through the resolver. Lookup,
 * listing and search read the same map, and records are added as new objects rather than edited in
 * place.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class InstanceRegistry {
    private static final Logger log = LoggerFactory.getLogger(InstanceRegistry.class);

    private final ProfileResolver profileResolver;
    private final StorageAllocator storageAllocator;
    private final ImportExportService importExportService;
    private final MigrationManager migrationManager;
    private final RepairService repairService;
    private final LaunchPreparationService launchPreparationService;
    private final ConflictDetector conflictDetector;
    private final InstanceDiagnostics instanceDiagnostics;

    /**
     * Keyed by the 12-character id made by createInstance or duplicateInstance.
     */
    private final ConcurrentHashMap<String, GameInstance> instances = new ConcurrentHashMap<>();

    public InstanceRegistry(
            ProfileResolver profileResolver,
            StorageAllocator storageAllocator,
            ImportExportService importExportService,
            MigrationManager migrationManager,
            RepairService repairService,
            LaunchPreparationService launchPreparationService,
            ConflictDetector conflictDetector,
            InstanceDiagnostics instanceDiagnostics
    ) {
        this.profileResolver = profileResolver;
        this.storageAllocator = storageAllocator;
        this.importExportService = importExportService;
        this.migrationManager = migrationManager;
        this.repairService = repairService;
        this.launchPreparationService = launchPreparationService;
        this.conflictDetector = conflictDetector;
        this.instanceDiagnostics = instanceDiagnostics;
    }

    public GameInstance createInstance(String name, String mcVersion, String loader) {
        if (name == null || mcVersion == null || loader == null) {
            throw new IllegalArgumentException("Name, mcVersion, and loader must not be null");
        }
        // The id is the first 12 hex digits of a random UUID with its dashes removed:
        // 123e4567-e89b-12d3-... becomes 123e4567e89b.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        long now = System.currentTimeMillis();
        // A new instance has no hero profile and size 0, and its creation and update times are
        // equal.
        var instance = new GameInstance(id, name, mcVersion, loader, null, now, now, 0);
        instances.put(id, instance);
        // 1024 * 1024 * 1024 bytes, 1 GiB, is requested for every new instance, after it is
        // already visible in the map.
        storageAllocator.allocate(id, 1024L * 1024 * 1024);
        instanceDiagnostics.recordCreation();
        log.info("Created instance: {} ({} {})", name, mcVersion, loader);
        return instance;
    }

    public GameInstance getInstance(String instanceId) {
        if (instanceId == null) return null;
        return instances.get(instanceId);
    }

    public boolean deleteInstance(String instanceId) {
        if (instanceId == null) return false;
        // remove hands the record only to the caller that actually removed it, so each instance's
        // deletion is counted once.
        var removed = instances.remove(instanceId);
        if (removed != null) {
            instanceDiagnostics.recordDeletion();
            log.info("Deleted instance: {}", instanceId);
            return true;
        }
        return false;
    }

    public String duplicateInstance(String instanceId) {
        if (instanceId == null) return null;
        var original = instances.get(instanceId);
        if (original == null) return null;
        String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        long now = System.currentTimeMillis();
        // The copy keeps version, loader, hero profile id and size, gets new timestamps, and gains
        // a name suffix: Survival becomes Survival (Copy).
        var copy = new GameInstance(
                newId,
                original.name() + " (Copy)",
                original.mcVersion(),
                original.loader(),
                original.heroProfileId(),
                now,
                now,
                original.sizeBytes()
        );
        instances.put(newId, copy);
        // Runs after the copy is registered and copies whichever hero, mod and shader links the
        // resolver holds for the original.
        profileResolver.copyProfiles(instanceId, newId);
        log.info("Duplicated instance {} to {}", instanceId, newId);
        return newId;
    }

    public List<GameInstance> allInstances() {
        return List.copyOf(instances.values());
    }

    public List<GameInstance> searchInstances(String query) {
        // A null or blank query gives an empty list, not every instance.
        if (query == null || query.isBlank()) return List.of();
        String lower = query.toLowerCase();
        // Matching is a case-insensitive substring test on name, version or loader, so fab matches
        // loader Fabric and 1.20 matches version 1.20.1.
        return instances.values().stream()
                .filter(i -> i.name().toLowerCase().contains(lower)
                        || i.mcVersion().toLowerCase().contains(lower)
                        || i.loader().toLowerCase().contains(lower))
                .collect(Collectors.toUnmodifiableList());
    }

    public int instanceCount() {
        return instances.size();
    }

    /**
     * Returns the same resolver the registry uses, so links made through it are the ones
     * duplication copies.
     */
    public ProfileResolver profileResolver() {
        return profileResolver;
    }
}
