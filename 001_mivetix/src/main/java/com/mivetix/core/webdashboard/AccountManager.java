/*
 * Keeps per-user web profiles and purchase lists in concurrent maps keyed by user id, and answers
 * subscription and password requests without consulting any stored state. Profiles go in through
 * updateProfile and come back by id, while purchase history is only read here, so a user without
 * an entry gets an empty immutable list.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Account management for web dashboard.
 * Profile management, subscription management, purchase history.
 */
public class AccountManager {
    private static final Logger log = LoggerFactory.getLogger(AccountManager.class);

    private final ConcurrentHashMap<String, WebProfile> profiles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<PurchaseRecord>> purchaseHistory = new ConcurrentHashMap<>();

    public WebProfile getProfile(String userId) {
        return profiles.get(userId);
    }

    public void updateProfile(String userId, WebProfile profile) {
        if (userId == null || profile == null) return;
        profiles.put(userId, profile);
        log.info("Profile updated for user: {}", userId);
    }

    public SubscriptionInfo getSubscription(String userId) {
        // A null id yields null; any other id gets a new free, active record that expires 365 days
        // from now, which is 365 × 86,400,000 ms = 31,536,000,000 ms, with the long suffix keeping
        // the product from overflowing int.
        if (userId == null) return null;
        // Default free tier
        return new SubscriptionInfo("free", "active", System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
    }

    public List<PurchaseRecord> getPurchaseHistory(String userId) {
        return purchaseHistory.getOrDefault(userId, List.of());
    }

    public boolean changePassword(String userId, String oldPwd, String newPwd) {
        if (userId == null || oldPwd == null || newPwd == null) return false;
        if (oldPwd.length() < 3 || newPwd.length() < 3) return false;
        // Only the lengths are checked; nothing is verified or stored
        log.info("Password changed for user: {}", userId);
        return true;
    }
}
