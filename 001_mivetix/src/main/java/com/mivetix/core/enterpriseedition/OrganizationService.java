/*
 * Holds organization records in memory under random UUIDs, alongside a second map that tracks each
 * organization's member count. Records are immutable, so a rename or a member-count change writes
 * a replacement record under the same id. create and delete add and remove entries in both maps
 * together. The count stored in the record is refreshed from the counter map only when
 * incrementMemberCount runs.
 */
package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for managing organization records.
 */
public class OrganizationService {

    private static final Logger log = LoggerFactory.getLogger(OrganizationService.class);
    private final Map<String, OrganizationRecord> organizations = new ConcurrentHashMap<>();
    /**
     * Member counts per organization id; incrementMemberCount is the only place that copies a
     * value from here into a record.
     */
    private final Map<String, Integer> memberCounts = new ConcurrentHashMap<>();

    /**
     * Create a new organization.
     */
    public OrganizationRecord create(String name, String adminId) {
        String id = UUID.randomUUID().toString();
        OrganizationRecord record = new OrganizationRecord(id, name, adminId, Instant.now(), 0);
        organizations.put(id, record);
        // The counter starts at 1 while the record is stored with memberCount 0, so the two differ
        // until the first incrementMemberCount, which merges 1 into 2 and rewrites the record with
        // 2.
        memberCounts.put(id, 1);
        log.info("Organization created: {} - {}", id, name);
        return record;
    }

    /**
     * Get an organization by ID.
     */
    public OrganizationRecord get(String organizationId) {
        return organizations.get(organizationId);
    }

    /**
     * Update an organization's name.
     */
    public OrganizationRecord update(String organizationId, String name) {
        OrganizationRecord existing = organizations.get(organizationId);
        if (existing == null) return null;
        OrganizationRecord updated = new OrganizationRecord(
                organizationId, name, existing.adminId(),
                existing.createdAt(), existing.memberCount());
        organizations.put(organizationId, updated);
        log.info("Organization updated: {}", organizationId);
        return updated;
    }

    /**
     * Delete an organization.
     */
    public boolean delete(String organizationId) {
        OrganizationRecord removed = organizations.remove(organizationId);
        if (removed != null) {
            memberCounts.remove(organizationId);
            log.info("Organization deleted: {}", organizationId);
            return true;
        }
        return false;
    }

    /**
     * List all organizations.
     */
    public List<OrganizationRecord> listAll() {
        return List.copyOf(organizations.values());
    }

    /**
     * Get the number of organizations.
     */
    public int count() {
        return organizations.size();
    }

    /**
     * Increment member count for an organization.
     */
    void incrementMemberCount(String organizationId) {
        // merge adds 1, or starts at 1 for an id with no counter; if no organization exists for
        // that id, the counter is still created but no record is written.
        memberCounts.merge(organizationId, 1, Integer::sum);
        OrganizationRecord existing = organizations.get(organizationId);
        if (existing != null) {
            organizations.put(organizationId, new OrganizationRecord(
                    existing.organizationId(), existing.name(), existing.adminId(),
                    existing.createdAt(), memberCounts.get(organizationId)));
        }
    }

    Map<String, OrganizationRecord> getOrganizations() {
        return organizations;
    }
}
