package com.mivetix.core.social.parties;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named party with a random id and its members keyed by user id.
 */
public class Party {

    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final Map<String, PartyMember> members = new ConcurrentHashMap<>();

    public Party(String name) {
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public List<PartyMember> members() {
        return List.copyOf(members.values());
    }

    /**
     * Adding a user who is already in the party replaces their entry.
     */
    public void addMember(PartyMember member) {
        members.put(member.userId(), member);
    }

    public void removeMember(String userId) {
        members.remove(userId);
    }

    /**
     * Returns null when the user is not in the party.
     */
    public PartyMember getMember(String userId) {
        return members.get(userId);
    }
}
