/*
 * Stores entitlements in a concurrent map keyed by entitlement id and answers lookups by id, user
 * or feature. setActive replaces a stored entry with a copy whose active flag is set as given. A
 * separate counter follows the map size through register and unregister.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RegistryManager {
    private static final Logger log = LoggerFactory.getLogger(RegistryManager.class);
    private final ConcurrentMap<String, Entitlement> entitlements = new ConcurrentHashMap<>();
    /**
     * Raised only when putIfAbsent adds a new id and lowered only when remove finds one, so it
     * matches the number of stored entitlements.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public boolean register(Entitlement entitlement) {
        if (entitlement == null) return false;
        // An entitlement whose id is already stored is rejected and the stored one kept, even if
        // its other fields differ.
        if (entitlements.putIfAbsent(entitlement.id(), entitlement) == null) {
            counter.incrementAndGet();
            log.info("Entitlement registered: {}", entitlement.id());
            return true;
        }
        return false;
    }

    public void unregister(String entitlementId) {
        if (entitlementId == null) return;
        if (entitlements.remove(entitlementId) != null) {
            counter.decrementAndGet();
            log.info("Entitlement unregistered: {}", entitlementId);
        }
    }

    public Entitlement get(String entitlementId) {
        if (entitlementId == null) return null;
        return entitlements.get(entitlementId);
    }

    public List<Entitlement> findByUser(String userId) {
        if (userId == null) return List.of();
        // Scans every entry, so the cost grows with the whole registry; the result includes
        // inactive entitlements.
        return entitlements.values().stream()
                .filter(e -> e.userId().equals(userId))
                .toList();
    }

    public List<Entitlement> findByFeature(String feature) {
        if (feature == null) return List.of();
        return entitlements.values().stream()
                .filter(e -> e.feature().equals(feature))
                .toList();
    }

    public List<Entitlement> all() {
        return List.copyOf(entitlements.values());
    }

    public int count() { return counter.get(); }

    public void setActive(String entitlementId, boolean active) {
        if (entitlementId == null) return;
        // An unknown id is ignored; the replacement keeps the same id, so count does not change.
        Entitlement existing = entitlements.get(entitlementId);
        if (existing != null) {
            Entitlement updated = new Entitlement(existing.id(), existing.userId(), existing.feature(),
                    existing.source(), existing.grantedAt(), existing.expiresAt(), active);
            entitlements.put(entitlementId, updated);
            log.info("Entitlement {} active set to {}", entitlementId, active);
        }
    }
}
