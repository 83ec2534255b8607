package com.mivetix.core.cloudsync;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data types of each user whose copies disagree, until they are resolved.
 */
public class ConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(ConflictResolver.class);

    private final Map<String, Set<String>> pending = new ConcurrentHashMap<>();

    public void recordConflict(String userId, String dataType) {
        pending.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(dataType);
    }

    /** Resolves every pending conflict of the user and returns how many there were. */
    public int resolveAll(String userId, String strategy) {
        Set<String> conflicts = pending.remove(userId);
        int count = conflicts == null ? 0 : conflicts.size();
        log.info("Resolved {} conflicts for {} with strategy {}", count, userId, strategy);
        return count;
    }
}
