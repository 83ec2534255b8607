/*
 * Tracks which features each user has been granted, keeping a copy-on-write list per user in a
 * concurrent map and supporting grant, revoke, lookup and counting. A grant appends without
 * checking for an existing entry, so a feature granted twice appears twice. A revoke removes one
 * occurrence, so the user keeps that feature until it is revoked once more. Read methods return
 * copies, and null arguments give empty or false results.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entitlement manager for tracking user feature grants and revocations.
 */
public class EntitlementManager {

    private static final Logger log = LoggerFactory.getLogger(EntitlementManager.class);

    private final ConcurrentHashMap<String, List<String>> entitlements = new ConcurrentHashMap<>();

    public void grantEntitlement(String userId, String feature) {
        if (userId == null || feature == null) {
            log.warn("Cannot grant entitlement with null userId or feature");
            return;
        }
        // computeIfAbsent creates the user's list atomically, and the copy-on-write list lets
        // readers iterate while grants are being added.
        entitlements.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>())
                .add(feature);
        log.debug("Granted entitlement '{}' to user {}", feature, userId);
    }

    public void revokeEntitlement(String userId, String feature) {
        if (userId == null || feature == null) {
            return;
        }
        List<String> userFeatures = entitlements.get(userId);
        if (userFeatures != null) {
            // Removes only the first matching entry; a list that becomes empty stays in the map.
            userFeatures.remove(feature);
            log.debug("Revoked entitlement '{}' from user {}", feature, userId);
        }
    }

    public boolean hasEntitlement(String userId, String feature) {
        if (userId == null || feature == null) {
            return false;
        }
        List<String> userFeatures = entitlements.get(userId);
        return userFeatures != null && userFeatures.contains(feature);
    }

    public List<String> getUserEntitlements(String userId) {
        if (userId == null) {
            return List.of();
        }
        List<String> userFeatures = entitlements.get(userId);
        // Returns a copy, so changes by the caller do not reach the stored grants.
        return userFeatures != null ? new ArrayList<>(userFeatures) : List.of();
    }

    public Map<String, List<String>> getAll() {
        Map<String, List<String>> result = new HashMap<>();
        // Copies each user's list into a plain HashMap, so the result no longer follows later
        // grants or revokes.
        entitlements.forEach((k, v) -> result.put(k, new ArrayList<>(v)));
        return result;
    }

    public int entitlementCount(String userId) {
        if (userId == null) {
            return 0;
        }
        List<String> userFeatures = entitlements.get(userId);
        // Duplicate grants are counted separately, so a feature granted twice counts as 2.
        return userFeatures != null ? userFeatures.size() : 0;
    }
}
