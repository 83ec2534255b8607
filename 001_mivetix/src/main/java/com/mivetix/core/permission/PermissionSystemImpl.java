/*
 * Keeps registered permissions, their default levels and per-subject grants in three concurrent
 * maps, and answers level questions from them. A subject's level for a permission is its explicit
 * grant if one exists, otherwise the permission's default, otherwise NONE. The check methods
 * always evaluate the fixed subject "global", with USER as the default requirement. Grants are
 * stored without checking that the permission is registered.
 */
package com.mivetix.core.permission;

import com.mivetix.api.permission.Permission;
import com.mivetix.api.permission.Permission.PermissionLevel;
import com.mivetix.api.permission.PermissionSystem;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionSystemImpl implements PermissionSystem {

    private static final Logger log = LoggerFactory.getLogger(PermissionSystemImpl.class);

    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    /**
     * Subject to (permission id to granted level); each subject's inner map is created on its
     * first grant.
     */
    private final Map<String, Map<String, PermissionLevel>> grants = new ConcurrentHashMap<>();
    private final Map<String, PermissionLevel> defaultLevels = new ConcurrentHashMap<>();

    @Override
    public void register(Permission permission) {
        permissions.put(permission.id(), permission);
        defaultLevels.put(permission.id(), permission.defaultLevel());
    }

    @Override
    public void unregister(String id) {
        permissions.remove(id);
        defaultLevels.remove(id);
        // Also strips the id from every subject's grant map, so a re-registered permission starts
        // with no leftover grants.
        grants.values().forEach(g -> g.remove(id));
    }

    @Override
    public PermissionLevel getLevel(String permissionId) {
        // Reads only the default, ignoring grants; an unknown id gives NONE.
        return defaultLevels.getOrDefault(permissionId, PermissionLevel.NONE);
    }

    @Override
    public boolean check(String permissionId) {
        return check(permissionId, PermissionLevel.USER);
    }

    @Override
    public boolean check(String permissionId, PermissionLevel required) {
        // Only grants made to the subject "global" influence check.
        PermissionLevel level = effectiveLevel("global", permissionId);
        return level.isAtLeast(required);
    }

    @Override
    public void grant(String subject, String permissionId, PermissionLevel level) {
        // computeIfAbsent creates the inner map atomically per subject; granting the same pair
        // again overwrites the earlier level.
        grants.computeIfAbsent(subject, k -> new ConcurrentHashMap<>()).put(permissionId, level);
        log.debug("Granted {} -> {} to {}", permissionId, level, subject);
    }

    @Override
    public void revoke(String subject, String permissionId) {
        var subjectGrants = grants.get(subject);
        // An unknown subject is a no-op; an emptied inner map is kept.
        if (subjectGrants != null) subjectGrants.remove(permissionId);
    }

    @Override
    public PermissionLevel effectiveLevel(String subject, String permissionId) {
        var subjectGrants = grants.get(subject);
        // An explicit grant wins even when it is lower than the default, for example a grant of
        // NONE hides any non-NONE default.
        if (subjectGrants != null && subjectGrants.containsKey(permissionId)) {
            return subjectGrants.get(permissionId);
        }
        return defaultLevels.getOrDefault(permissionId, PermissionLevel.NONE);
    }
}
