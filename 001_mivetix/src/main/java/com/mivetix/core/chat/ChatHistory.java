package com.mivetix.core.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages of one channel, by message id.
 */
public class ChatHistory {

    private final String channelId;
    private final Map<String, ChatMessage> messages = new ConcurrentHashMap<>();

    public ChatHistory(String channelId) {
        this.channelId = channelId;
    }

    public void add(ChatMessage message) {
        messages.put(message.id(), message);
    }

    /**
     * Returns null for an unknown id.
     */
    public ChatMessage get(String messageId) {
        return messages.get(messageId);
    }

    public void remove(String messageId) {
        messages.remove(messageId);
    }
}
