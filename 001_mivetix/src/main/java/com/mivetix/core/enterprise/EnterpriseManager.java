/*
 * Applies organization and membership changes on top of an EnterpriseStore and logs each one. An
 * organization is created with its owner already added as an OWNER member, and only then stored.
 * Every later call looks the organization up by id first; when none is found, addMember returns
 * false and the other updates do nothing. Role changes replace the member entry rather than
 * editing it in place.
 */
package com.mivetix.core.enterprise;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;

/**
 * Facade for enterprise management.
 */
public class EnterpriseManager {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseManager.class);
    private final EnterpriseStore store;

    public EnterpriseManager(EnterpriseStore store) {
        this.store = store;
    }

    public Organization createOrganization(String name, String description, String ownerId, String ownerName) {
        Organization org = new Organization(name, description);
        // The owner is added before store.add, so the organization reaches the store with its
        // owner member in place.
        org.addMember(new EnterpriseMember(ownerId, ownerName, EnterpriseRole.OWNER, Instant.now()));
        store.add(org);
        log.info("Organization created: {} by {}", name, ownerName);
        return org;
    }

    public void deleteOrganization(String orgId) {
        store.remove(orgId);
        log.info("Organization deleted: {}", orgId);
    }

    public boolean addMember(String orgId, String userId, String displayName, EnterpriseRole role) {
        Organization org = store.get(orgId);
        if (org == null) return false;
        // The result of Organization.addMember is passed through, and the add is logged only when
        // it reports true.
        boolean result = org.addMember(new EnterpriseMember(userId, displayName, role, Instant.now()));
        if (result) {
            log.info("Member added to {}: {} ({})", org.name(), displayName, role);
        }
        return result;
    }

    public void removeMember(String orgId, String userId) {
        Organization org = store.get(orgId);
        if (org != null) {
            org.removeMember(userId);
            log.info("Member removed from {}: {}", org.name(), userId);
        }
    }

    public void setMemberRole(String orgId, String userId, EnterpriseRole role) {
        Organization org = store.get(orgId);
        if (org != null) {
            EnterpriseMember m = org.getMember(userId);
            if (m != null) {
                // The role changes by removing the member and adding back the copy returned by
                // withRole; between the two calls the member is absent, and an unknown user leaves
                // the organization untouched.
                org.removeMember(userId);
                org.addMember(m.withRole(role));
                log.info("Member role updated in {}: {} -> {}", org.name(), userId, role);
            }
        }
    }

    public void setPolicy(String orgId, String key, String value) {
        Organization org = store.get(orgId);
        if (org != null) {
            org.setPolicy(key, value);
            log.info("Policy set for {}: {} = {}", org.name(), key, value);
        }
    }
}
