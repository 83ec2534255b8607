/*
 * Tracks each document's review state as a plain string, a queue of pending document ids per
 * reviewer, and an append-only history of approvals and rejections. Approve and reject both set
 * the state, append a record with a random id and the current time, and remove the document from
 * that reviewer's queue.
 */
package com.mivetix.core.documentation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewWorkflow {
    private static final Logger log = LoggerFactory.getLogger(ReviewWorkflow.class);
    private final ConcurrentHashMap<String, String> documentStatus = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<String>> pendingReviews = new ConcurrentHashMap<>();
    /**
     * Records per document in the order decisions were made; copy-on-write lists let readers take
     * copies while reviews are being appended.
     */
    private final ConcurrentHashMap<String, List<ReviewRecord>> reviewHistory = new ConcurrentHashMap<>();

    public void submitForReview(String documentId, String authorId) {
        documentStatus.put(documentId, "needs_review");
        log.info("Document {} submitted for review by {}", documentId, authorId);
    }

    public void approve(String documentId, String reviewerId) {
        documentStatus.put(documentId, "approved");
        ReviewRecord record = new ReviewRecord(
                UUID.randomUUID().toString(), documentId, reviewerId,
                "approved", "", System.currentTimeMillis());
        reviewHistory.computeIfAbsent(documentId, k -> new CopyOnWriteArrayList<>()).add(record);
        List<String> pending = pendingReviews.get(reviewerId);
        if (pending != null) {
            // List.remove drops only the first occurrence, so a document queued twice for one
            // reviewer stays listed once after a single decision.
            pending.remove(documentId);
        }
        log.info("Document {} approved by {}", documentId, reviewerId);
    }

    public void reject(String documentId, String reviewerId, String reason) {
        documentStatus.put(documentId, "rejected");
        // A null reason is stored as an empty string, so the record never holds null.
        ReviewRecord record = new ReviewRecord(
                UUID.randomUUID().toString(), documentId, reviewerId,
                "rejected", reason != null ? reason : "", System.currentTimeMillis());
        reviewHistory.computeIfAbsent(documentId, k -> new CopyOnWriteArrayList<>()).add(record);
        List<String> pending = pendingReviews.get(reviewerId);
        if (pending != null) {
            pending.remove(documentId);
        }
        log.info("Document {} rejected by {}: {}", documentId, reviewerId, reason);
    }

    public String getDocumentStatus(String documentId) {
        // "not_found" means the document was never submitted or decided here, not that it is
        // missing from the repository.
        return documentStatus.getOrDefault(documentId, "not_found");
    }

    public List<String> getPendingReviews(String reviewerId) {
        return List.copyOf(pendingReviews.getOrDefault(reviewerId, List.of()));
    }

    public List<ReviewRecord> getReviewHistory(String documentId) {
        return List.copyOf(reviewHistory.getOrDefault(documentId, List.of()));
    }

    void addPendingReview(String reviewerId, String documentId) {
        // Appends without checking for duplicates, so repeated requests queue the same id more
        // than once.
        pendingReviews.computeIfAbsent(reviewerId, k -> new CopyOnWriteArrayList<>()).add(documentId);
    }
}
