/*
 * Keeps an ordered per-user list of favorite friend ids, with no duplicates and with null ids
 * rejected. Ids are stored as given and are not checked against the friend graph. Adds, removes
 * and lookups each work on one user's list.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavoriteManager {

    private static final Logger log = LoggerFactory.getLogger(FavoriteManager.class);

    private final ConcurrentMap<String, List<String>> favorites = new ConcurrentHashMap<>();

    public boolean addFavorite(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return false;
        }
        // Lists are only created as copy-on-write lists, which the cast below depends on.
        List<String> userFavorites = favorites.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        if (userFavorites.contains(friendId)) {
            return false;
        }
        // The earlier contains check is a quick exit. addIfAbsent is the atomic check, so two
        // concurrent adds of the same id store it once.
        if (((CopyOnWriteArrayList<String>) userFavorites).addIfAbsent(friendId)) {
            log.info("Favorite added: {} -> {}", userId, friendId);
            return true;
        }
        return false;
    }

    public boolean removeFavorite(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return false;
        }
        List<String> userFavorites = favorites.get(userId);
        if (userFavorites == null) {
            return false;
        }
        if (userFavorites.remove(friendId)) {
            log.info("Favorite removed: {} -> {}", userId, friendId);
            return true;
        }
        return false;
    }

    public boolean isFavorite(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return false;
        }
        List<String> userFavorites = favorites.get(userId);
        return userFavorites != null && userFavorites.contains(friendId);
    }

    public List<String> getFavorites(String userId) {
        if (userId == null) {
            return List.of();
        }
        return favorites.getOrDefault(userId, List.of());
    }

    /**
     * Counts the user's stored favorites. An unknown or null user gives 0.
     */
    public int favoriteCount(String userId) {
        if (userId == null) {
            return 0;
        }
        return favorites.getOrDefault(userId, List.of()).size();
    }
}
