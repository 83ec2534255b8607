/*
 * Keeps each user's one-way list of blocked user ids, plus a running total of block entries across
 * all users. blockUser and unblockUser change the total only when a list actually changes, so
 * blockCount follows the list contents. A block of B by A does not touch B's list.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BlockManager {

    private static final Logger log = LoggerFactory.getLogger(BlockManager.class);

    private final ConcurrentMap<String, List<String>> blocks = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public boolean blockUser(String userId, String blockedUserId) {
        if (userId == null || blockedUserId == null) {
            return false;
        }
        if (userId.equals(blockedUserId)) {
            return false;
        }
        // Lists here are only ever created as CopyOnWriteArrayList, which the cast below relies
        // on.
        List<String> blockedList = blocks.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        if (blockedList.contains(blockedUserId)) {
            return false;
        }
        // addIfAbsent repeats the membership test atomically. If another thread added the same id
        // after the contains check, this returns false and the counter is not incremented twice.
        if (((CopyOnWriteArrayList<String>) blockedList).addIfAbsent(blockedUserId)) {
            counter.incrementAndGet();
            log.info("User blocked: {} blocked {}", userId, blockedUserId);
            return true;
        }
        return false;
    }

    public boolean unblockUser(String userId, String blockedUserId) {
        if (userId == null || blockedUserId == null) {
            return false;
        }
        List<String> blockedList = blocks.get(userId);
        if (blockedList == null) {
            return false;
        }
        if (blockedList.remove(blockedUserId)) {
            // The counter goes down only when an entry was actually removed, which keeps it equal
            // to the total across all lists.
            counter.decrementAndGet();
            log.info("User unblocked: {} unblocked {}", userId, blockedUserId);
            return true;
        }
        return false;
    }

    public boolean isBlocked(String userId, String otherUserId) {
        if (userId == null || otherUserId == null) {
            return false;
        }
        List<String> blockedList = blocks.get(userId);
        return blockedList != null && blockedList.contains(otherUserId);
    }

    public List<String> getBlockedUsers(String userId) {
        if (userId == null) {
            return List.of();
        }
        // A user with no entry gets an empty immutable list.
        return blocks.getOrDefault(userId, List.of());
    }

    public int blockCount() {
        return counter.get();
    }
}
