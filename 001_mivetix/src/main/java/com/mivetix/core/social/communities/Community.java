package com.mivetix.core.social.communities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A community with a random id and its members keyed by user id. Role and state changes replace
 * the member's entry with a copy; a user who is not a member is ignored.
 */
public class Community {

    private final String id = UUID.randomUUID().toString();
    private final Map<String, CommunityMember> members = new ConcurrentHashMap<>();
    private volatile String name;
    private volatile String description;
    private volatile CommunityVisibility visibility;

    public Community(String name, String description, CommunityVisibility visibility) {
        this.name = name;
        this.description = description;
        this.visibility = visibility;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public CommunityVisibility visibility() {
        return visibility;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVisibility(CommunityVisibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Returns false when the user already has an entry, whatever its state, so a banned user
     * cannot join again.
     */
    public boolean addMember(CommunityMember member) {
        return members.putIfAbsent(member.userId(), member) == null;
    }

    public void removeMember(String userId) {
        members.remove(userId);
    }

    public void setMemberRole(String userId, CommunityRole role) {
        members.computeIfPresent(userId, (k, m) -> new CommunityMember(m.userId(), m.displayName(), role, m.state(), m.joinedAt()));
    }

    public void setMemberState(String userId, MembershipState state) {
        members.computeIfPresent(userId, (k, m) -> new CommunityMember(m.userId(), m.displayName(), m.role(), state, m.joinedAt()));
    }
}
