/*
 * A chat channel with its id, type, name and creation instant.
 */
package com.mivetix.core.chat;

import java.time.Instant;

public record ChatChannel(String id, ChannelType type, String name, Instant createdAt) {
}
