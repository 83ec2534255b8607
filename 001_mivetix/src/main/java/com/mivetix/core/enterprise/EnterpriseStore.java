/*
 * Keys each organization by the id it generated for itself, so adding the same organization again
 * replaces its own entry.
 */
package com.mivetix.core.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps organizations in memory by id.
 */
public class EnterpriseStore {

    private final Map<String, Organization> organizations = new ConcurrentHashMap<>();

    public void add(Organization organization) {
        organizations.put(organization.id(), organization);
    }

    /**
     * Null for an unknown id; remove likewise does nothing for one.
     */
    public Organization get(String orgId) {
        return organizations.get(orgId);
    }

    public void remove(String orgId) {
        organizations.remove(orgId);
    }
}
