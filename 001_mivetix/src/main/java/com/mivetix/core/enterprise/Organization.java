package com.mivetix.core.enterprise;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An organization with its members, keyed by user id, and its policies, keyed by name.
 */
public class Organization {

    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final String description;
    private final Map<String, EnterpriseMember> members = new ConcurrentHashMap<>();
    private final Map<String, String> policies = new ConcurrentHashMap<>();

    public Organization(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String id() { return id; }
    public String name() { return name; }
    public String description() { return description; }

    /**
     * Returns false, keeping the existing member, when the user is already a member.
     */
    public boolean addMember(EnterpriseMember member) {
        return members.putIfAbsent(member.userId(), member) == null;
    }

    public void removeMember(String userId) {
        members.remove(userId);
    }

    public EnterpriseMember getMember(String userId) {
        return members.get(userId);
    }

    public List<EnterpriseMember> members() {
        return List.copyOf(members.values());
    }

    public void setPolicy(String key, String value) {
        policies.put(key, value);
    }

    public String getPolicy(String key) {
        return policies.get(key);
    }
}
