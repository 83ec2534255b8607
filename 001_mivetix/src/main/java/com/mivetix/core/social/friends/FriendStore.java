package com.mivetix.core.social.friends;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps relationships in memory by relationship id. Adding a record with a known id replaces it.
 */
public class FriendStore {

    private final Map<String, FriendRecord> records = new ConcurrentHashMap<>();

    public void add(FriendRecord record) {
        records.put(record.id(), record);
    }

    public Optional<FriendRecord> get(String id) {
        return Optional.ofNullable(records.get(id));
    }

    public Optional<FriendRecord> findByUser(String userId) {
        return records.values().stream().filter(r -> r.userId().equals(userId)).findFirst();
    }

    public void remove(String id) {
        records.remove(id);
    }

    /**
     * Every relationship, whatever its status, in no defined order.
     */
    public List<FriendRecord> all() {
        return List.copyOf(records.values());
    }
}
