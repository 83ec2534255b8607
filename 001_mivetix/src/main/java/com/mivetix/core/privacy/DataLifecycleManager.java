/*
 * Tracks when user deletions fall due and which users have had data archived, and consults a
 * DataClassifier for known types and retention periods. scheduleDeletion records a due time and
 * cancelDeletion drops it. processPendingDeletions later clears every entry whose time has passed
 * and returns how many it cleared. Processing only removes the pending entries and logs.
 */
package com.mivetix.core.privacy;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataLifecycleManager {

    private static final Logger log = LoggerFactory.getLogger(DataLifecycleManager.class);

    /**
     * Maps a user id to an absolute due time in epoch milliseconds. There is one entry per user,
     * so rescheduling replaces the earlier time.
     */
    private final Map<String, Long> pendingDeletions = new ConcurrentHashMap<>();
    private final Set<String> archivedUsers = ConcurrentHashMap.newKeySet();
    private final DataClassifier classifier;

    public DataLifecycleManager() {
        this.classifier = new DataClassifier();
    }

    public DataLifecycleManager(DataClassifier classifier) {
        this.classifier = classifier;
    }

    public void scheduleDeletion(String userId, long delayMs) {
        long deletionTime = System.currentTimeMillis() + delayMs;
        pendingDeletions.put(userId, deletionTime);
        log.info("Deletion scheduled for user {} at {}", userId, deletionTime);
    }

    public void cancelDeletion(String userId) {
        pendingDeletions.remove(userId);
        log.info("Deletion cancelled for user {}", userId);
    }

    public int processPendingDeletions() {
        long now = System.currentTimeMillis();
        int count = 0;
        var toRemove = new HashSet<String>();
        for (var entry : pendingDeletions.entrySet()) {
            // An entry is due once its time is not after now, so a delay of 0 is picked up by the
            // next call.
            if (entry.getValue() <= now) {
                toRemove.add(entry.getKey());
                count++;
            }
        }
        toRemove.forEach(pendingDeletions::remove);
        if (count > 0) {
            log.info("Processed {} pending deletions", count);
        }
        return count;
    }

    /**
     * Uses getClassification, so an unknown type returns false and is not stored as unclassified.
     */
    public boolean archiveData(String userId, String dataType) {
        DataClass dc = classifier.getClassification(dataType);
        if (dc != null) {
            archivedUsers.add(userId);
            log.info("Data archived for user {} type {}", userId, dataType);
            return true;
        }
        return false;
    }

    public long getRetentionPeriod(String dataType) {
        DataClass dc = classifier.getClassification(dataType);
        // The 90-day fallback matches what classify would assign to an unknown type, but nothing
        // is stored.
        return dc != null ? dc.retentionDays() : 90;
    }
}
