/*
 * An organization member; withRole yields a copy differing only in role, since records cannot
 * change.
 */
package com.mivetix.core.enterprise;

import java.time.Instant;

public record EnterpriseMember(String userId, String displayName, EnterpriseRole role, Instant joinedAt) {

    public EnterpriseMember withRole(EnterpriseRole newRole) {
        return new EnterpriseMember(userId, displayName, newRole, joinedAt);
    }
}
