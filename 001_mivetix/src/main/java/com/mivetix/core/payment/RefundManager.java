/*
 * Allows one refund request per transaction id, tracked in a concurrent set. Each request gets a
 * random refund id whose status starts as "pending". processRefund moves a refund from "pending"
 * to "processed" with an atomic replace, so each refund can be processed once.
 */
package com.mivetix.core.payment;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Refunds of payments: at most one per transaction, requested as "pending", then "processed".
 */
public class RefundManager {

    private static final Logger log = LoggerFactory.getLogger(RefundManager.class);

    public record RefundResult(boolean success, String refundId, String message) {}

    private final Map<String, String> refundStatus = new ConcurrentHashMap<>();
    /**
     * Ids stay in this set for the life of the manager, so a transaction stays blocked even if its
     * refund is never processed.
     */
    private final Set<String> refundedTransactions = ConcurrentHashMap.newKeySet();

    public RefundResult requestRefund(String transactionId, String reason) {
        if (transactionId == null) {
            return new RefundResult(false, null, "Transaction required");
        }
        // Set.add is atomic and returns false if the id is already present, so of two concurrent
        // requests for one transaction only one succeeds.
        if (!refundedTransactions.add(transactionId)) {
            return new RefundResult(false, null, "Transaction already refunded");
        }
        String refundId = UUID.randomUUID().toString();
        refundStatus.put(refundId, "pending");
        log.info("Refund {} requested for transaction {}: {}", refundId, transactionId, reason);
        return new RefundResult(true, refundId, "Refund requested");
    }

    public boolean processRefund(String refundId) {
        // The null check comes first because ConcurrentHashMap rejects null keys. replace succeeds
        // only if the current value is "pending", so an unknown id or a second call returns false.
        return refundId != null && refundStatus.replace(refundId, "pending", "processed");
    }
}
