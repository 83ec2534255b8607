/*
 * Stores friendships as an undirected adjacency map in which each user id maps to a list of friend
 * ids, and each add writes both directions. Removal clears both directions. Mutual friends come
 * from intersecting two lists. The whole map can be read through an unmodifiable view.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FriendGraph {

    private static final Logger log = LoggerFactory.getLogger(FriendGraph.class);

    /**
     * Maps a user id to friend ids. Copy-on-write lists let readers iterate while friends are
     * added or removed.
     */
    private final ConcurrentMap<String, List<String>> adjacency = new ConcurrentHashMap<>();

    public boolean addFriend(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return false;
        }
        if (userId.equals(friendId)) {
            return false;
        }
        // Both directions are written so that areFriends and getFriends give the same answer from
        // either side.
        adjacency.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(friendId);
        adjacency.computeIfAbsent(friendId, k -> new CopyOnWriteArrayList<>()).add(userId);
        log.info("Friend added: {} <-> {}", userId, friendId);
        return true;
    }

    public boolean removeFriend(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return false;
        }
        List<String> userFriends = adjacency.get(userId);
        List<String> friendFriends = adjacency.get(friendId);
        boolean removed = false;
        if (userFriends != null) {
            // The result reflects only the caller's side. The reverse edge is removed whether or
            // not this one existed.
            removed = userFriends.remove(friendId);
        }
        if (friendFriends != null) {
            friendFriends.remove(userId);
        }
        if (removed) {
            log.info("Friend removed: {} <-> {}", userId, friendId);
        }
        return removed;
    }

    public boolean areFriends(String userId, String otherUserId) {
        if (userId == null || otherUserId == null) {
            return false;
        }
        List<String> userFriends = adjacency.get(userId);
        return userFriends != null && userFriends.contains(otherUserId);
    }

    public List<String> getFriends(String userId) {
        if (userId == null) {
            return List.of();
        }
        return adjacency.getOrDefault(userId, List.of());
    }

    public List<String> getMutualFriends(String userId, String otherUserId) {
        if (userId == null || otherUserId == null) {
            return List.of();
        }
        // A missing user is treated as having no friends, which gives an empty result.
        List<String> userFriends = adjacency.getOrDefault(userId, List.of());
        List<String> otherFriends = adjacency.getOrDefault(otherUserId, List.of());
        // A set of the other user's friends makes each membership test constant time. The result
        // keeps the first user's order, so [b, c, d] against {d, b} gives [b, d].
        Set<String> otherSet = new HashSet<>(otherFriends);
        return userFriends.stream().filter(otherSet::contains).toList();
    }

    public int getFriendCount(String userId) {
        if (userId == null) {
            return 0;
        }
        return adjacency.getOrDefault(userId, List.of()).size();
    }

    public Map<String, List<String>> getAllRelationships() {
        // A read-only view over the live map. Callers see later changes but cannot add or remove
        // keys through it.
        return Collections.unmodifiableMap(adjacency);
    }
}
