/*
 * Flags a payment when its amount is over a fixed cap, or when it is one too many for its user
 * within a trailing minute. A concurrent map holds a deque of check times per user. Each check
 * that passes the amount test prunes times older than 60 seconds and records its own time. The
 * verdict and reason come back as a FraudResult.
 */
package com.mivetix.core.payment;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Flags a payment above the single-payment limit, or one more than the limit of payments a user
 * makes within a minute.
 */
public class FraudDetectionManager {

    private static final Logger log = LoggerFactory.getLogger(FraudDetectionManager.class);
    private static final double MAX_AMOUNT = 10_000.0;
    private static final int MAX_PER_MINUTE = 10;

    private final Map<String, Deque<Long>> recentChecks = new ConcurrentHashMap<>();

    public FraudResult checkTransaction(String transactionId, double amount, String userId) {
        // The check is strictly greater, so exactly 10,000 passes. An over-limit payment returns
        // before its time is recorded, so it does not count toward the per-minute limit.
        if (amount > MAX_AMOUNT) {
            log.warn("Transaction {} flagged: amount {} over limit", transactionId, amount);
            return new FraudResult(true, "Amount over limit");
        }
        long now = System.currentTimeMillis();
        // String.valueOf turns a null user into the key "null", so all null users share one
        // window.
        Deque<Long> times = recentChecks.computeIfAbsent(String.valueOf(userId), k -> new ConcurrentLinkedDeque<>());
        times.removeIf(t -> t < now - 60_000);
        // The time is recorded before the count is checked, so flagged payments also fill the
        // window. With 10 payments already in the last minute, the 11th makes the size 11 and is
        // flagged.
        times.add(now);
        if (times.size() > MAX_PER_MINUTE) {
            log.warn("Transaction {} flagged: too many payments by {}", transactionId, userId);
            return new FraudResult(true, "Too many payments");
        }
        return new FraudResult(false, "");
    }
}
