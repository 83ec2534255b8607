/*
 * Who may see a user's presence; EVERYONE is the only choice.
 */
package com.mivetix.core.social.presence;

public enum VisibilityPolicy {
    EVERYONE
}
