/*
 * Keeps a registry of permissions keyed by id and a per-subject table of granted levels, both in
 * concurrent maps. getLevel and both check overloads read only the registry's default level.
 * effectiveLevel first looks up the subject's own grant, then falls back to the registered
 * default, and finally to NONE when the id is unknown. grant creates a subject's inner map on
 * first use; revoke removes one entry and leaves the inner map in place.
 */
package com.mivetix.core.security;

import com.mivetix.api.permission.Permission;
import com.mivetix.api.permission.Permission.PermissionLevel;
import com.mivetix.api.permission.PermissionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreSecurityProvider implements PermissionSystem {

    /**
     * Registered permissions keyed by their id; registering the same id again replaces the earlier
     * one.
     */
    private final Map<String, Permission> registered = new ConcurrentHashMap<>();
    /**
     * Subject mapped to its own table of permission id to granted level.
     */
    private final Map<String, Map<String, PermissionLevel>> grants = new ConcurrentHashMap<>();

    @Override
    public void register(Permission permission) {
        registered.put(permission.id(), permission);
    }

    @Override
    public void unregister(String id) {
        registered.remove(id);
    }

    @Override
    public PermissionLevel getLevel(String permissionId) {
        Permission p = registered.get(permissionId);
        return p != null ? p.defaultLevel() : PermissionLevel.NONE;
    }

    @Override
    public boolean check(String permissionId) {
        return check(permissionId, PermissionLevel.USER);
    }

    @Override
    public boolean check(String permissionId, PermissionLevel required) {
        Permission p = registered.get(permissionId);
        if (p == null) {
            return false;
        }
        // Compares enum ordinals, so the outcome depends on the declaration order of
        // PermissionLevel: a default level declared at or after required passes.
        return p.defaultLevel().ordinal() >= required.ordinal();
    }

    @Override
    public void grant(String subject, String permissionId, PermissionLevel level) {
        // computeIfAbsent creates the subject's map atomically, so concurrent first grants for one
        // subject share one map; a repeat grant overwrites the earlier level.
        grants.computeIfAbsent(subject, k -> new ConcurrentHashMap<>())
                .put(permissionId, level);
    }

    @Override
    public void revoke(String subject, String permissionId) {
        Map<String, PermissionLevel> subjectGrants = grants.get(subject);
        if (subjectGrants != null) {
            subjectGrants.remove(permissionId);
        }
    }

    @Override
    public PermissionLevel effectiveLevel(String subject, String permissionId) {
        Map<String, PermissionLevel> subjectGrants = grants.get(subject);
        if (subjectGrants != null) {
            PermissionLevel granted = subjectGrants.get(permissionId);
            if (granted != null) {
                return granted;
            }
        }
        // Fall back to system default
        Permission p = registered.get(permissionId);
        return p != null ? p.defaultLevel() : PermissionLevel.NONE;
    }
}
