/*
 * A user in a party, with role, ready flag and join time.
 */
package com.mivetix.core.social.parties;

public record PartyMember(String userId, String displayName, PartyRole role, boolean ready, long joinedAt) {
}
