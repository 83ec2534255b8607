/*
 * Checks that a chat manager keeps each channel's messages in a history map of its own, keyed by
 * message id. Edits and deletes change a message's status in place instead of removing it, and
 * sending to a removed channel returns null.
 */
package com.mivetix.core.chat;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ChatManagerTest {

    @Test
    void messagesAreKeptInTheirChannelsHistoryAndReadBack() {
        ChatManager chat = new ChatManager();
        var global = chat.createChannel(ChannelType.GLOBAL, "General");
        var party = chat.createChannel(ChannelType.PARTY, "Raid");
        // Channels are filtered by type, so the global channel is left out.
        assertEquals(List.of(party), chat.getChannelsByType(ChannelType.PARTY));

        var hello = chat.sendMessage(global.id(), "u-a", "A", "hello");
        chat.sendMessage(party.id(), "u-b", "B", "ready?");
        chat.editMessage(global.id(), hello.id(), "hello all");
        ChatMessage read = chat.getHistory(global.id()).get(hello.id());
        assertEquals("hello all", read.content());
        assertEquals(MessageStatus.EDITED, read.status());
        assertNull(chat.getHistory(party.id()).get(hello.id()), "each channel keeps its own history");

        chat.deleteMessage(global.id(), hello.id());
        assertEquals(MessageStatus.DELETED, chat.getHistory(global.id()).get(hello.id()).status());
        chat.removeChannel(global.id());
        assertNull(chat.sendMessage(global.id(), "u-a", "A", "gone"));
    }
}
