package com.mivetix.core.social.guilds;

import java.time.Duration;
import java.time.Instant;

/**
 * An invitation can be accepted for seven days after it was sent.
 */
public record GuildInvitation(String id, String guildId, String fromUserId, String targetUserId,
                              Instant sentAt, boolean accepted) {

    private static final Duration VALIDITY = Duration.ofDays(7);

    public boolean isExpired() {
        return Instant.now().isAfter(sentAt.plus(VALIDITY));
    }
}
