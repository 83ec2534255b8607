/*
 * Keeps user summaries by user id, plus activity entries grouped per user, for search, moderation
 * and counts. Suspending or unsuspending replaces the stored record with a copy whose status is
 * SUSPENDED or ACTIVE. Each read scans the current map on every call.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class UserManagementModule {

    private static final Logger log = LoggerFactory.getLogger(UserManagementModule.class);

    private final Map<String, UserSummary> users = new ConcurrentHashMap<>();
    /**
     * A user's activity list is created on their first entry, and entries may belong to an id that
     * is not in users.
     */
    private final Map<String, List<ActivityEntry>> userActivity = new ConcurrentHashMap<>();

    public void addUser(UserSummary user) {
        users.put(user.userId(), user);
    }

    public void addActivity(ActivityEntry activity) {
        userActivity.computeIfAbsent(activity.userId(), k -> new CopyOnWriteArrayList<>()).add(activity);
    }

    /**
     * Case-insensitive substring match on username or email. An empty query matches every user,
     * and a null query throws NullPointerException.
     */
    public List<UserSummary> searchUsers(String query) {
        String lower = query.toLowerCase();
        return users.values().stream()
                .filter(u -> u.username().toLowerCase().contains(lower) || u.email().toLowerCase().contains(lower))
                .collect(Collectors.toList());
    }

    public UserSummary getUserDetails(String userId) {
        return users.get(userId);
    }

    /**
     * Returns false only for an unknown id. Suspending a user who is already suspended rebuilds
     * the same record and returns true. The reason goes only to the log.
     */
    public boolean suspendUser(String userId, String reason) {
        UserSummary existing = users.get(userId);
        if (existing != null) {
            users.put(userId, new UserSummary(userId, existing.username(), existing.email(),
                    existing.role(), "SUSPENDED", existing.registeredAt()));
            log.info("User {} suspended: {}", userId, reason);
            return true;
        }
        return false;
    }

    /**
     * Sets ACTIVE whatever the current status, so it also changes users who were never suspended.
     */
    public boolean unsuspendUser(String userId) {
        UserSummary existing = users.get(userId);
        if (existing != null) {
            users.put(userId, new UserSummary(userId, existing.username(), existing.email(),
                    existing.role(), "ACTIVE", existing.registeredAt()));
            log.info("User {} unsuspended", userId);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored list, not a copy. An unknown id gives an empty immutable list.
     */
    public List<ActivityEntry> getUserActivity(String userId) {
        return userActivity.getOrDefault(userId, List.of());
    }

    /**
     * Immutable snapshot of the users at the time of the call.
     */
    public List<UserSummary> getAllUsers() {
        return List.copyOf(users.values());
    }

    /**
     * Only exact ACTIVE and SUSPENDED statuses are counted, so this count and getSuspendedCount
     * can add up to less than getTotalCount.
     */
    public int getActiveCount() {
        return (int) users.values().stream().filter(u -> "ACTIVE".equals(u.status())).count();
    }

    public int getSuspendedCount() {
        return (int) users.values().stream().filter(u -> "SUSPENDED".equals(u.status())).count();
    }

    public int getTotalCount() {
        return users.size();
    }
}
