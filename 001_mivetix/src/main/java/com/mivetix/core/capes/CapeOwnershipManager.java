/*
 * Links players and cape ids in both directions, through a list of capes for each player and an
 * owner for each cape. assignCape writes both maps. removeCape takes the cape out of the player's
 * list and clears the owner link only if it still names that player. The queries each read one of
 * the two maps, and null ids are ignored or answered with an empty, false or null result.
 */
package com.mivetix.core.capes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CapeOwnershipManager {
    private static final Logger log = LoggerFactory.getLogger(CapeOwnershipManager.class);

    private final ConcurrentMap<String, List<String>> playerCapes = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> capeToOwner = new ConcurrentHashMap<>();

    public void assignCape(String playerId, String capeId) {
        if (playerId == null || capeId == null) {
            return;
        }
        // Each player's list is a synchronized list created once through computeIfAbsent, so
        // concurrent adds to it are not lost. Assigning the same cape to the same player twice
        // adds it twice, and removeCape then takes out one copy per call.
        playerCapes.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>())).add(capeId);
        capeToOwner.put(capeId, playerId);
        log.info("Cape {} assigned to player {}", capeId, playerId);
    }

    public boolean removeCape(String playerId, String capeId) {
        if (playerId == null || capeId == null) {
            return false;
        }
        List<String> capes = playerCapes.get(playerId);
        if (capes != null && capes.remove(capeId)) {
            // The two-argument remove leaves the owner entry alone when the cape has since been
            // assigned to another player.
            capeToOwner.remove(capeId, playerId);
            log.info("Cape {} removed from player {}", capeId, playerId);
            return true;
        }
        return false;
    }

    public List<String> getPlayerCapes(String playerId) {
        if (playerId == null) {
            return List.of();
        }
        List<String> capes = playerCapes.get(playerId);
        if (capes == null) {
            return List.of();
        }
        // Returns an immutable copy, so the caller does not see later assignments or removals.
        return List.copyOf(capes);
    }

    public boolean hasCape(String playerId, String capeId) {
        if (playerId == null || capeId == null) {
            return false;
        }
        List<String> capes = playerCapes.get(playerId);
        return capes != null && capes.contains(capeId);
    }

    public String capeOwner(String capeId) {
        if (capeId == null) {
            return null;
        }
        return capeToOwner.get(capeId);
    }

    public int playerCount() {
        return playerCapes.size();
    }

    /**
     * Counts capes that have an owner entry, one per cape, so a cape listed twice for a player is
     * counted once.
     */
    public int totalAssignments() {
        return capeToOwner.size();
    }
}
