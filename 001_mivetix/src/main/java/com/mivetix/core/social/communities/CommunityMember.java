/*
 * One user's membership in a community: role, state and join time.
 */
package com.mivetix.core.social.communities;

public record CommunityMember(String userId, String displayName, CommunityRole role, MembershipState state, long joinedAt) {
}
