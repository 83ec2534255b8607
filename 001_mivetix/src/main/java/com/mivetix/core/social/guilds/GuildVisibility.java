/*
 * Whether a guild is public or private, changed through GuildRecord.withVisibility.
 */
package com.mivetix.core.social.guilds;

public enum GuildVisibility {
    PUBLIC,
    PRIVATE
}
