/*
 * Coordinates entitlement checks and changes across the injected managers. Validation first
 * consults the cache and only on a miss runs ValidationManager, timing it and caching the outcome.
 * Grants and revocations write to the registry and then invalidate the user's cache entries so
 * later validations see the change. Diagnostics count validations, grants, revocations and errors,
 * while metrics count cache hits, misses and validation time; initialize loads configuration, and
 * shutdown clears the initialized flag and logs.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Primary licensing orchestrator coordinating the licensing sub-managers. */
public class PrimaryManager {
    private static final Logger log = LoggerFactory.getLogger(PrimaryManager.class);

    private final RegistryManager registryManager;
    private final ConfigurationManager configurationManager;
    private final CacheManager cacheManager;
    private final ValidationManager validationManager;
    private final EventManager eventManager;
    private final DiagnosticsManager diagnosticsManager;
    private final MetricsManager metricsManager;
    private final MigrationManager migrationManager;
    private final CompatibilityManager compatibilityManager;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final ConcurrentMap<String, List<Entitlement>> userEntitlements = new ConcurrentHashMap<>();

    public PrimaryManager(RegistryManager registryManager,
                         ConfigurationManager configurationManager,
                         CacheManager cacheManager,
                         ValidationManager validationManager,
                         EventManager eventManager,
                         DiagnosticsManager diagnosticsManager,
                         MetricsManager metricsManager,
                         MigrationManager migrationManager,
                         CompatibilityManager compatibilityManager) {
        this.registryManager = registryManager;
        this.configurationManager = configurationManager;
        this.cacheManager = cacheManager;
        this.validationManager = validationManager;
        this.eventManager = eventManager;
        this.diagnosticsManager = diagnosticsManager;
        this.metricsManager = metricsManager;
        this.migrationManager = migrationManager;
        this.compatibilityManager = compatibilityManager;
    }

    public void initialize(String config) {
        // A null config is recorded as an error and leaves the flag unset; a blank config is not,
        // since loadConfiguration just returns false and the flag is still set below.
        if (config == null) { diagnosticsManager.recordError("INIT", "Null config provided"); return; }
        boolean loaded = configurationManager.loadConfiguration(config);
        if (loaded) {
            // Each blank value becomes its own diagnostics error under code CONFIG; none of them
            // stops initialization.
            List<String> errors = configurationManager.validate();
            if (!errors.isEmpty()) errors.forEach(e -> diagnosticsManager.recordError("CONFIG", e));
        }
        initialized.set(true);
        log.info("Licensing PrimaryManager initialized with config: {}", config);
    }

    public ValidationResult validateEntitlement(String userId, String feature) {
        // Invalid input counts as a failed validation but is neither cached nor timed.
        if (userId == null || feature == null) { diagnosticsManager.recordValidation(false); return new ValidationResult(false, "Invalid parameters", System.currentTimeMillis()); }
        Boolean cached = cacheManager.getCached(userId, feature);
        // A cache hit returns at once: it counts a hit but records no validation time and no
        // diagnostics validation, so diagnostics totals count only invalid input and misses.
        if (cached != null) {
            metricsManager.recordCacheHit();
            return new ValidationResult(cached, cached ? "Cached valid" : "Cached invalid", System.currentTimeMillis());
        }
        metricsManager.recordCacheMiss();
        long start = System.nanoTime();
        ValidationResult result = validationManager.validate(userId, feature);
        // Nanoseconds are cut to whole milliseconds by integer division, e.g. 2,700,000 ns gives 2
        // ms, so checks under 1 ms record 0.
        long elapsed = (System.nanoTime() - start) / 1_000_000;
        metricsManager.recordValidationTime(elapsed);
        // Valid and invalid outcomes are both cached, so later calls for this pair are served from
        // the cache until the user's entries are invalidated.
        cacheManager.cache(userId, feature, result.valid());
        diagnosticsManager.recordValidation(result.valid());
        log.info("Validation for user {} feature {}: {}", userId, feature, result.valid());
        return result;
    }

    public boolean grantEntitlement(String userId, String feature) {
        if (userId == null || feature == null) return false;
        // A fresh random id means register fails only on an id collision; expiresAt of
        // Long.MAX_VALUE means ValidationManager never treats this grant as expired.
        String id = UUID.randomUUID().toString();
        Entitlement entitlement = new Entitlement(id, userId, feature, "manual", System.currentTimeMillis(), Long.MAX_VALUE, true);
        boolean registered = registryManager.register(entitlement);
        if (registered) {
            diagnosticsManager.recordGrant();
            // Invalidating the user's cache keeps a cached invalid result from hiding the new
            // grant.
            cacheManager.invalidate(userId);
            log.info("Entitlement granted: {} for user {} feature {}", id, userId, feature);
        }
        return registered;
    }

    public boolean revokeEntitlement(String userId, String feature) {
        if (userId == null || feature == null) return false;
        // Every active entitlement for the feature is deactivated, not removed, so it stays in
        // getUserEntitlements with active false.
        List<Entitlement> found = registryManager.findByUser(userId).stream()
                .filter(e -> e.feature().equals(feature) && e.active()).toList();
        if (found.isEmpty()) return false;
        for (Entitlement e : found) {
            registryManager.setActive(e.id(), false);
        }
        // One revocation is counted per call however many entitlements were deactivated, e.g. two
        // matches still add one.
        diagnosticsManager.recordRevocation();
        cacheManager.invalidate(userId);
        log.info("Entitlement revoked for user {} feature {}", userId, feature);
        return true;
    }

    public List<Entitlement> getUserEntitlements(String userId) {
        if (userId == null) return List.of();
        // Returns active and inactive entitlements alike.
        return registryManager.findByUser(userId);
    }

    public void shutdown() {
        initialized.set(false);
        log.info("Licensing PrimaryManager shut down");
    }

    // === Getters for sub-services ===
    public RegistryManager registryManager() { return registryManager; }
    public ConfigurationManager configurationManager() { return configurationManager; }
    public CacheManager cacheManager() { return cacheManager; }
    public ValidationManager validationManager() { return validationManager; }
    public EventManager eventManager() { return eventManager; }
    public DiagnosticsManager diagnosticsManager() { return diagnosticsManager; }
    public MetricsManager metricsManager() { return metricsManager; }
    public MigrationManager migrationManager() { return migrationManager; }
    public CompatibilityManager compatibilityManager() { return compatibilityManager; }
}
