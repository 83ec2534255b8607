/*
 * A chat message whose edit and delete produce new copies with a changed status.
 */
package com.mivetix.core.chat;

import java.time.Instant;

/**
 * editedAt is null until the message is edited.
 */
public record ChatMessage(String id, String channelId, String senderId, String senderName, String content,
                          Instant timestamp, MessageStatus status, Instant editedAt) {

    /**
     * Copy with the new content, status EDITED and editedAt set to now.
     */
    public ChatMessage withContent(String content) {
        return new ChatMessage(id, channelId, senderId, senderName, content, timestamp, MessageStatus.EDITED, Instant.now());
    }

    /**
     * Only the status changes; content and editedAt are kept.
     */
    public ChatMessage markDeleted() {
        return new ChatMessage(id, channelId, senderId, senderName, content, timestamp, MessageStatus.DELETED, editedAt);
    }
}
