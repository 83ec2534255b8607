/*
 * Keeps, per player id, the emotes that player broadcast in arrival order, and hands out copies of
 * those histories. Each list is a synchronized wrapper created on the player's first broadcast.
 * History can be cleared per player or entirely. syncState only logs and keeps no state.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkSyncManager {

    private static final Logger log = LoggerFactory.getLogger(NetworkSyncManager.class);

    public record ReceivedEmote(String playerId, String emoteId, int timestamp) {
    }

    private final Map<String, List<ReceivedEmote>> receivedEmotes = new ConcurrentHashMap<>();

    public void broadcastEmote(String playerId, String emoteId, int timestamp) {
        // Null player or emote ids are dropped silently: nothing is recorded or logged.
        if (playerId == null || emoteId == null) {
            return;
        }
        ReceivedEmote emote = new ReceivedEmote(playerId, emoteId, timestamp);
        receivedEmotes.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>())).add(emote);
        log.info("Broadcast emote {} from player {} at {}", emoteId, playerId, timestamp);
    }

    public List<ReceivedEmote> receivedEmotes(String playerId) {
        if (playerId == null) {
            return List.of();
        }
        List<ReceivedEmote> emotes = receivedEmotes.get(playerId);
        // A copy, so later broadcasts do not show up in a list already returned; unknown players
        // give an empty list.
        return emotes != null ? List.copyOf(emotes) : List.of();
    }

    public void syncState(String playerId, String emoteId, int position) {
        log.info("Sync state for player {} emote {} at position {}", playerId, emoteId, position);
    }

    public void clearHistory(String playerId) {
        receivedEmotes.remove(playerId);
        log.info("Cleared sync history for player: {}", playerId);
    }

    public void clearAll() {
        receivedEmotes.clear();
        log.info("Cleared all sync history");
    }

    public int totalReceived() {
        // Sum of history lengths across players; two players with 3 and 2 broadcasts give 5.
        return receivedEmotes.values().stream().mapToInt(List::size).sum();
    }

    public int playerCount() {
        return receivedEmotes.size();
    }
}
