/*
 * Keeps parties in memory in a concurrent map keyed by party id, with no backing store. A new
 * party gets its creator as LEADER before it is put in the map. Leaving removes the member and
 * disbands the party once no members remain, and lookups by member scan all parties.
 */
package com.mivetix.core.social.parties;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PartyManager {

    private static final Logger log = LoggerFactory.getLogger(PartyManager.class);

    private final Map<String, Party> parties = new ConcurrentHashMap<>();

    public Party createParty(String name, String creatorId, String creatorName) {
        var party = new Party(name);
        var leader = new PartyMember(creatorId, creatorName, PartyRole.LEADER, false, System.currentTimeMillis());
        party.addMember(leader);
        parties.put(party.id(), party);
        log.info("Party created: {} by {}", name, creatorName);
        return party;
    }

    public Party getParty(String id) {
        return parties.get(id);
    }

    public void disbandParty(String id) {
        // An unknown id removes nothing but is still logged.
        parties.remove(id);
        log.info("Party disbanded: {}", id);
    }

    /**
     * When the last member leaves, the party is disbanded.
     */
    public void leaveParty(String partyId, String userId) {
        Party party = parties.get(partyId);
        // An unknown party id is ignored without logging.
        if (party == null) return;
        party.removeMember(userId);
        log.info("{} left party {}", userId, partyId);
        if (party.members().isEmpty()) disbandParty(partyId);
    }

    public List<Party> listParties() {
        // Returns a copy, so later creations or disbandings do not change a list already handed
        // out.
        return List.copyOf(parties.values());
    }

    public Party findPartyByMember(String userId) {
        // Scans every party and returns the first that contains the user, or null; if a user were
        // in several, which one is found depends on the map's iteration order.
        return parties.values().stream()
                .filter(p -> p.getMember(userId) != null)
                .findFirst()
                .orElse(null);
    }

    public boolean isInParty(String userId) {
        return findPartyByMember(userId) != null;
    }

    public void clear() {
        parties.clear();
    }

    public int count() {
        return parties.size();
    }
}
