/*
 * Whether a community is public or private, kept by Community.
 */
package com.mivetix.core.social.communities;

public enum CommunityVisibility {
    PUBLIC,
    PRIVATE
}
