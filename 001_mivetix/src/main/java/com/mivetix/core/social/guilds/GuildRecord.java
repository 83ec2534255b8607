/*
 * An immutable guild description with its creation time and last-update time.
 */
package com.mivetix.core.social.guilds;

import java.time.Instant;

/**
 * Each with-method returns a copy with that field replaced and updatedAt set to now.
 */
public record GuildRecord(String id, String name, String description, String ownerId,
                          GuildVisibility visibility, int maxMembers, Instant createdAt, Instant updatedAt) {

    public GuildRecord withName(String name) {
        // id, ownerId and maxMembers have no with-method, so changing them needs the full
        // constructor, while createdAt is kept on every copy.
        return new GuildRecord(id, name, description, ownerId, visibility, maxMembers, createdAt, Instant.now());
    }

    public GuildRecord withDescription(String description) {
        return new GuildRecord(id, name, description, ownerId, visibility, maxMembers, createdAt, Instant.now());
    }

    public GuildRecord withVisibility(GuildVisibility visibility) {
        return new GuildRecord(id, name, description, ownerId, visibility, maxMembers, createdAt, Instant.now());
    }
}
