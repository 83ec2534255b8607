/*
 * Tracks per-user role lists and answers access questions from them. checkPermission grants access
 * when the user holds "admin" or "operator", whatever the action or resource, and denies users
 * with no roles. grantRole appends to a list created on first use, and revokeRole removes one
 * occurrence. getResourcePermissions looks up a per-resource list.
 */
package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessController {

    private static final Logger log = LoggerFactory.getLogger(AccessController.class);

    /**
     * User id mapped to roles in grant order; duplicates are allowed because grantRole appends
     * without checking.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> userRoles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> resourcePermissions = new ConcurrentHashMap<>();

    public boolean checkPermission(String userId, String action, String resource) {
        List<String> roles = userRoles.get(userId);
        if (roles == null || roles.isEmpty()) {
            return false;
        }
        // Simple role-based check: admin and operator roles grant access
        boolean granted = roles.contains("admin") || roles.contains("operator");
        log.info("Permission check for {} on {}: {}", userId, resource, granted);
        return granted;
    }

    public boolean grantRole(String userId, String role) {
        // Granting the same role twice stores it twice, and revokeRole removes only the first
        // copy, so the role still counts until it is revoked again.
        userRoles.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(role);
        log.info("Granted role {} to {}", role, userId);
        return true;
    }

    public boolean revokeRole(String userId, String role) {
        CopyOnWriteArrayList<String> roles = userRoles.get(userId);
        if (roles == null) return false;
        boolean removed = roles.remove(role);
        log.info("Revoked role {} from {}: {}", role, userId, removed);
        return removed;
    }

    public List<String> getUserRoles(String userId) {
        // An unknown user gets a fresh empty list that is not stored; a known user gets the stored
        // list itself, so changes made through it alter that user's roles.
        return userRoles.getOrDefault(userId, new CopyOnWriteArrayList<>());
    }

    public List<String> getResourcePermissions(String resource) {
        return resourcePermissions.getOrDefault(resource, new CopyOnWriteArrayList<>());
    }
}
