/*
 * Declares a registry of Permission definitions plus per-subject grants. The levels used by check,
 * grant and effectiveLevel are ordered NONE, USER, ADMIN, as in PermissionLevel.
 */
package com.mivetix.api.permission;

import com.mivetix.api.permission.Permission.PermissionLevel;

/**
 * Registers permissions and grants levels of them to subjects.
 */
public interface PermissionSystem {

    void register(Permission permission);

    void unregister(String id);

    PermissionLevel getLevel(String permissionId);

    boolean check(String permissionId);

    boolean check(String permissionId, PermissionLevel required);

    void grant(String subject, String permissionId, PermissionLevel level);

    void revoke(String subject, String permissionId);

    /**
     * Unlike getLevel, which takes only the permission id, this takes a subject as well.
     */
    PermissionLevel effectiveLevel(String subject, String permissionId);
}
