/*
 * The roles a member can hold, changed through Community.setMemberRole.
 */
package com.mivetix.core.social.communities;

public enum CommunityRole {
    OWNER,
    MEMBER,
    APPLICANT
}
