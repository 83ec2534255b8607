package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Keeps refund records in memory, keyed by a random UUID string, with an index from transaction id
 * to refund ids and a running total of processed amounts.
 */
public class RefundProcessor {
    private static final Logger log = LoggerFactory.getLogger(RefundProcessor.class);
    private final Map<String, RefundRecord> refunds = new ConcurrentHashMap<>();
    private final Map<String, List<String>> transactionRefunds = new ConcurrentHashMap<>();
    /**
     * DoubleAdder lets concurrent processRefund calls add to the total without a lock; sum() reads
     * the combined value.
     */
    private final DoubleAdder totalRefunded = new DoubleAdder();

    /**
     * Requests a refund for a transaction, returning a pending record.
     *
     * @param transactionId the transaction to refund
     * @param reason        the refund reason
     * @return the pending refund record, or null if arguments are invalid
     */
    public RefundRecord requestRefund(String transactionId, String reason) {
        if (transactionId == null) {
            log.warn("Cannot request refund with null transactionId");
            return null;
        }
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // A null reason is stored as an empty string, so reason() on a stored record is never
        // null.
        String reasonStr = (reason == null) ? "" : reason;
        // The amount stays 0.0 until processRefund sets it.
        RefundRecord record = new RefundRecord(id, transactionId, 0.0, reasonStr, "pending", now);
        refunds.put(id, record);
        transactionRefunds.computeIfAbsent(transactionId, k -> new ArrayList<>()).add(id);
        log.info("Refund requested {} for transaction {}", id, transactionId);
        return record;
    }

    /**
     * Processes a pending refund for the given amount.
     *
     * @param refundId the refund to process
     * @param amount   the amount refunded
     * @return true if the refund was processed
     */
    public boolean processRefund(String refundId, double amount) {
        if (refundId == null) {
            return false;
        }
        RefundRecord record = refunds.get(refundId);
        if (record == null) {
            return false;
        }
        // Only pending refunds are processed, so this check lets a refund add to the total at most
        // once.
        if (!"pending".equals(record.status())) {
            return false;
        }
        RefundRecord updated = new RefundRecord(
                record.id(), record.transactionId(), amount,
                record.reason(), "processed", record.createdAt()
        );
        refunds.put(refundId, updated);
        // The record is replaced before the amount is added to the total.
        totalRefunded.add(amount);
        log.info("Refund {} processed for amount {}", refundId, amount);
        return true;
    }

    /**
     * Retrieves a refund by ID.
     *
     * @param refundId the refund ID
     * @return the refund, or null if not found
     */
    public RefundRecord getRefund(String refundId) {
        if (refundId == null) {
            return null;
        }
        return refunds.get(refundId);
    }

    /**
     * Retrieves all refunds for a transaction.
     *
     * @param transactionId the transaction ID
     * @return list of refund records (may be empty)
     */
    public List<RefundRecord> getTransactionRefunds(String transactionId) {
        if (transactionId == null) {
            return List.of();
        }
        List<String> ids = transactionRefunds.get(transactionId);
        if (ids == null) {
            return List.of();
        }
        ArrayList<RefundRecord> result = new ArrayList<>();
        for (String id : ids) {
            RefundRecord r = refunds.get(id);
            if (r != null) {
                result.add(r);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the total amount refunded so far.
     *
     * @return total refunded amount
     */
    public double totalRefunded() {
        return totalRefunded.sum();
    }
}
