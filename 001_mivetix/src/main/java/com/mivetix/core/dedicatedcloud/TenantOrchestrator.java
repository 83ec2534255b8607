/*
 * Holds tenant records in a concurrent in-memory map keyed by a random UUID assigned at creation.
 * New tenants start active. An update replaces the whole record but keeps its creation time and
 * active flag, and deletion drops the record; lookups, listing and counting read the same map.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TenantOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(TenantOrchestrator.class);
    private final Map<String, TenantRecord> tenants = new ConcurrentHashMap<>();

    public TenantRecord createTenant(String name, String adminEmail, String tier) {
        String id = UUID.randomUUID().toString();
        TenantRecord tenant = new TenantRecord(id, name, adminEmail, tier, Instant.now(), true);
        tenants.put(id, tenant);
        log.info("Tenant created: {} ({})", name, id);
        return tenant;
    }

    public TenantRecord getTenant(String tenantId) {
        return tenants.get(tenantId);
    }

    public TenantRecord updateTenant(String tenantId, String name, String adminEmail, String tier) {
        TenantRecord existing = tenants.get(tenantId);
        if (existing == null) {
            log.warn("Tenant not found: {}", tenantId);
            return null;
        }
        // Name, email and tier are all taken from the arguments, and none falls back to the
        // existing value.
        TenantRecord updated = new TenantRecord(
                tenantId, name, adminEmail, tier, existing.createdAt(), existing.active());
        tenants.put(tenantId, updated);
        log.info("Tenant updated: {}", tenantId);
        return updated;
    }

    public boolean deleteTenant(String tenantId) {
        // Only the tenant record is removed; backups, deployments and usage for this id are held
        // by other services and stay in place.
        TenantRecord removed = tenants.remove(tenantId);
        if (removed != null) {
            log.info("Tenant deleted: {}", tenantId);
            return true;
        }
        return false;
    }

    public List<TenantRecord> listTenants() {
        // Returns an immutable snapshot, so later changes to the map do not show in it.
        return List.copyOf(tenants.values());
    }

    public int tenantCount() {
        return tenants.size();
    }
}
