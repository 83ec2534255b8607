package com.mivetix.core.friendsservice;

/**
 * A friend request; status is pending, accepted or rejected.
 */
public record FriendRequest(String id, String fromUserId, String toUserId, String status, long createdAt) {
}
