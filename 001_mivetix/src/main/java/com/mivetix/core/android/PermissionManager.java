/*
 * Keeps a map from permission names to granted flags, filled by requestPermission, grantPermission
 * and revokePermission. INTERNET and ACCESS_NETWORK_STATE form the required set, and
 * hasRequiredPermissions is true only once both have a true entry, from a request or an explicit
 * grant. Any name never recorded reads as not granted.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {
    private static final Logger log = LoggerFactory.getLogger(PermissionManager.class);
    private final ConcurrentHashMap<String, Boolean> permissions = new ConcurrentHashMap<>();
    private static final List<String> requiredPermissions = List.of(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
    );

    /**
     * A null name, or one never requested or granted, returns false.
     */
    public boolean checkPermission(String permission) {
        if (permission == null) {
            return false;
        }
        return permissions.getOrDefault(permission, false);
    }

    public boolean requestPermission(String permission) {
        if (permission == null) {
            return false;
        }
        // The permissions the client declares as required are granted at install time. Any other
        // needs the user's answer to a system prompt, and no user is here to give it: denied.
        boolean granted = requiredPermissions.contains(permission);
        // A denial is stored as false, so the name stays out of getGrantedPermissions until it is
        // granted.
        permissions.put(permission, granted);
        log.debug("Permission {}: {}", permission, granted ? "granted" : "denied");
        return granted;
    }

    public void grantPermission(String permission) {
        if (permission != null) {
            permissions.put(permission, true);
        }
    }

    /**
     * Removes the entry rather than storing false, returning the name to the never-asked state;
     * checkPermission reads both cases as false.
     */
    public void revokePermission(String permission) {
        if (permission != null) {
            permissions.remove(permission);
        }
    }

    public List<String> getGrantedPermissions() {
        return permissions.entrySet().stream()
                .filter(e -> Boolean.TRUE.equals(e.getValue()))
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Example: after requestPermission for INTERNET alone, ACCESS_NETWORK_STATE has no entry,
     * defaults to false, and this returns false.
     */
    public boolean hasRequiredPermissions() {
        return requiredPermissions.stream()
                .allMatch(p -> permissions.getOrDefault(p, false));
    }
}
