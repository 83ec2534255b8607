/*
 * A member's state in a community, swapped in through Community.setMemberState.
 */
package com.mivetix.core.social.communities;

public enum MembershipState {
    ACTIVE,
    APPLICANT,
    SUSPENDED,
    BANNED
}
