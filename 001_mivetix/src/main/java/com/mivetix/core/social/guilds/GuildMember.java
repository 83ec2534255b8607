/*
 * A guild membership; withRole keeps the user, name and join time.
 */
package com.mivetix.core.social.guilds;

public record GuildMember(String userId, String displayName, GuildRole role, long joinedAt) {

    public GuildMember withRole(GuildRole role) {
        return new GuildMember(userId, displayName, role, joinedAt);
    }
}
