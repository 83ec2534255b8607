package com.mivetix.core.social.presence;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one presence record per user, in memory.
 */
public class PresenceStore {

    private final Map<String, PresenceRecord> records = new ConcurrentHashMap<>();

    public void add(PresenceRecord record) {
        records.put(record.userId(), record);
    }

    public Optional<PresenceRecord> get(String userId) {
        return Optional.ofNullable(records.get(userId));
    }

    /**
     * ONLINE, AWAY and BUSY users count as online. An INVISIBLE user is shown as offline, as is a
     * user with no record.
     */
    public boolean isOnline(String userId) {
        var record = records.get(userId);
        return record != null && record.status() != PresenceStatus.OFFLINE && record.status() != PresenceStatus.INVISIBLE;
    }
}
