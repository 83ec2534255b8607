/*
 * The roles in a guild, set on a GuildMember through withRole.
 */
package com.mivetix.core.social.guilds;

public enum GuildRole {
    OWNER,
    MEMBER
}
