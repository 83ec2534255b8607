/*
 * Manages chat channels and their message histories in two concurrent maps kept in step by channel
 * id. createChannel gives each channel a random UUID and an empty ChatHistory, and removeChannel
 * and clear drop both maps' entries. The message operations look up the history first and return
 * quietly, with null or no effect, when the channel id is unknown. Edits and deletions replace a
 * message record instead of changing it.
 */
package com.mivetix.core.chat;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChatManager {

    private final Map<String, ChatChannel> channels = new ConcurrentHashMap<>();
    /**
     * Uses the same keys as channels; sendMessage and the edit and delete calls consult only this
     * map.
     */
    private final Map<String, ChatHistory> histories = new ConcurrentHashMap<>();
    private static final Logger log = LoggerFactory.getLogger(ChatManager.class);

    public ChatChannel createChannel(ChannelType type, String name) {
        // Ids are random UUIDs, so two channels may share a name and type.
        String id = UUID.randomUUID().toString();
        var channel = new ChatChannel(id, type, name, Instant.now());
        channels.put(id, channel);
        histories.put(id, new ChatHistory(id));
        log.info("Chat channel created: {} ({})", name, type);
        return channel;
    }

    public void removeChannel(String channelId) {
        // A null id throws NullPointerException from ConcurrentHashMap; an unknown id is still
        // logged as removed.
        channels.remove(channelId);
        histories.remove(channelId);
        log.info("Chat channel removed: {}", channelId);
    }

    public ChatChannel getChannel(String channelId) {
        return channels.get(channelId);
    }

    public List<ChatChannel> listChannels() {
        return List.copyOf(channels.values());
    }

    public List<ChatChannel> getChannelsByType(ChannelType type) {
        // Filters the channels present at call time and returns an immutable list.
        return channels.values().stream()
                .filter(c -> c.type() == type)
                .toList();
    }

    public ChatMessage sendMessage(String channelId, String senderId, String senderName, String content) {
        ChatHistory history = histories.get(channelId);
        if (history == null) {
            log.warn("Channel not found: {}", channelId);
            return null;
        }
        // A new message starts as SENT, with null in its last field.
        var message = new ChatMessage(
                UUID.randomUUID().toString(),
                channelId,
                senderId,
                senderName,
                content,
                Instant.now(),
                MessageStatus.SENT,
                null
        );
        history.add(message);
        log.info("Message sent to {} by {}", channelId, senderName);
        return message;
    }

    public void editMessage(String channelId, String messageId, String newContent) {
        ChatHistory history = histories.get(channelId);
        if (history == null) return;
        ChatMessage msg = history.get(messageId);
        if (msg != null) {
            // The stored record is removed and the one returned by withContent is added back; an
            // unknown message id is ignored.
            history.remove(messageId);
            history.add(msg.withContent(newContent));
        }
    }

    public void deleteMessage(String channelId, String messageId) {
        ChatHistory history = histories.get(channelId);
        if (history == null) return;
        ChatMessage msg = history.get(messageId);
        if (msg != null) {
            history.remove(messageId);
            // A deleted message stays in the history as the record returned by markDeleted, so the
            // history keeps an entry for it.
            history.add(msg.markDeleted());
        }
    }

    public ChatHistory getHistory(String channelId) {
        return histories.get(channelId);
    }

    public void clear() {
        channels.clear();
        histories.clear();
    }

    public int channelCount() {
        return channels.size();
    }
}
