/*
 * Holds guild records, per-guild member maps and per-guild invitation lists in three maps that all
 * use the guild id as key. The member and invitation containers are created on their first add,
 * whether or not a guild record with that id exists. remove clears all three for an id. Reads on
 * an unknown guild fall back to an empty map or list, so callers get empty Optionals, zero counts
 * or empty lists rather than nulls.
 */
package com.mivetix.core.social.guilds;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps guilds by id, their members by user id and their invitations in sending order, in memory.
 * Removing a guild drops its members and invitations with it.
 */
public class GuildStore {

    private final Map<String, GuildRecord> guilds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, GuildMember>> members = new ConcurrentHashMap<>();
    private final Map<String, List<GuildInvitation>> invitations = new ConcurrentHashMap<>();

    public void add(GuildRecord record) {
        guilds.put(record.id(), record);
    }

    public Optional<GuildRecord> get(String guildId) {
        return Optional.ofNullable(guilds.get(guildId));
    }

    public List<GuildRecord> all() {
        return List.copyOf(guilds.values());
    }

    public void remove(String guildId) {
        guilds.remove(guildId);
        members.remove(guildId);
        invitations.remove(guildId);
    }

    public void addMember(String guildId, GuildMember member) {
        // A user already in the guild is replaced, so memberCount counts distinct users.
        members.computeIfAbsent(guildId, k -> new ConcurrentHashMap<>()).put(member.userId(), member);
    }

    public Optional<GuildMember> getMember(String guildId, String userId) {
        // Map.of() covers an unknown guild, so the lookup yields null and an empty Optional.
        return Optional.ofNullable(members.getOrDefault(guildId, Map.of()).get(userId));
    }

    public void removeMember(String guildId, String userId) {
        var guildMembers = members.get(guildId);
        if (guildMembers != null) guildMembers.remove(userId);
    }

    public int memberCount(String guildId) {
        return members.getOrDefault(guildId, Map.of()).size();
    }

    /** An invitation with the id of a stored one replaces it. */
    public void addInvitation(GuildInvitation invitation) {
        List<GuildInvitation> list = invitations.computeIfAbsent(invitation.guildId(), k -> new CopyOnWriteArrayList<>());
        // Removing the old entry first keeps ids unique; the replacement moves to the end, so
        // re-sending X in [X, Y] gives [Y, X].
        list.removeIf(i -> i.id().equals(invitation.id()));
        list.add(invitation);
    }

    public List<GuildInvitation> getInvitations(String guildId) {
        // A snapshot copy; expired and accepted invitations stay in it.
        return List.copyOf(invitations.getOrDefault(guildId, List.of()));
    }
}
