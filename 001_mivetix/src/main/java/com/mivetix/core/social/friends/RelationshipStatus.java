/*
 * How a FriendRecord relates to the other user.
 */
package com.mivetix.core.social.friends;

public enum RelationshipStatus {
    PENDING_OUTGOING,
    FRIEND,
    BLOCKED
}
