/*
 * Outcome of a friend request call: success, request id, message.
 */
package com.mivetix.core.friendsservice;

public record FriendRequestResult(boolean success, String requestId, String message) {
}
