package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Keeps transactions in memory, keyed by a random UUID string, with an index from user id to
 * transaction ids, a revenue total and a creation count.
 */
public class TransactionStore {
    private static final Logger log = LoggerFactory.getLogger(TransactionStore.class);
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userTransactions = new ConcurrentHashMap<>();
    /**
     * Revenue holds only completed amounts, while count includes every transaction created,
     * whatever its state.
     */
    private final DoubleAdder revenue = new DoubleAdder();
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Creates a new transaction in pending state.
     *
     * @param userId   the user making the transaction
     * @param itemId   the item being purchased
     * @param amount   the transaction amount
     * @param currency the currency code
     * @return the created transaction, or null if arguments are invalid
     */
    public Transaction createTransaction(String userId, String itemId, double amount, String currency) {
        if (userId == null || itemId == null || currency == null) {
            log.warn("Cannot create transaction with null arguments");
            return null;
        }
        String id = UUID.randomUUID().toString();
        long createdAt = Instant.now().toEpochMilli();
        // Every new transaction starts as "pending"; completion and failure only act on that
        // state.
        Transaction txn = new Transaction(id, userId, itemId, amount, currency, "pending", createdAt);
        transactions.put(id, txn);
        userTransactions.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(id);
        // Raised on creation and never lowered, so failed and pending transactions stay in the
        // count.
        count.incrementAndGet();
        log.info("Created transaction {} for user {} amount {}", id, userId, amount);
        return txn;
    }

    /**
     * Completes a pending transaction, adding its amount to recorded revenue.
     *
     * @param transactionId the transaction ID
     * @return true if the transaction was completed
     */
    public boolean completeTransaction(String transactionId) {
        if (transactionId == null) {
            return false;
        }
        Transaction txn = transactions.get(transactionId);
        if (txn == null) {
            log.warn("Transaction {} not found for completion", transactionId);
            return false;
        }
        // Only a pending transaction can complete, so this check lets its amount reach revenue at
        // most once.
        if (!"pending".equals(txn.status())) {
            return false;
        }
        Transaction updated = new Transaction(
                txn.id(), txn.userId(), txn.itemId(),
                txn.amount(), txn.currency(),
                "completed", txn.createdAt()
        );
        if (!transactions.replace(transactionId, txn, updated)) {
            return false;
        }
        // The amount is added as stored, with no sign check, so a negative amount lowers revenue.
        revenue.add(txn.amount());
        log.info("Transaction {} completed", transactionId);
        return true;
    }

    /**
     * Marks a transaction as failed with a reason.
     *
     * @param transactionId the transaction ID
     * @param reason        the failure reason
     * @return true if the transaction was marked failed
     */
    public boolean failTransaction(String transactionId, String reason) {
        // Unlike a refund reason, a null failure reason is rejected and nothing changes.
        if (transactionId == null || reason == null) {
            return false;
        }
        Transaction txn = transactions.get(transactionId);
        if (txn == null) {
            log.warn("Transaction {} not found for failure", transactionId);
            return false;
        }
        if (!"pending".equals(txn.status())) {
            return false;
        }
        Transaction updated = new Transaction(
                txn.id(), txn.userId(), txn.itemId(),
                txn.amount(), txn.currency(),
                "failed:" + reason, txn.createdAt()
        );
        transactions.put(transactionId, updated);
        log.info("Transaction {} failed: {}", transactionId, reason);
        return true;
    }

    /**
     * Retrieves a transaction by ID.
     *
     * @param transactionId the transaction ID
     * @return the transaction, or null if not found
     */
    public Transaction getTransaction(String transactionId) {
        if (transactionId == null) {
            return null;
        }
        return transactions.get(transactionId);
    }

    /**
     * Retrieves all transactions for a user.
     *
     * @param userId the user ID
     * @return list of transactions (may be empty)
     */
    public List<Transaction> getUserTransactions(String userId) {
        if (userId == null) {
            return List.of();
        }
        List<String> ids = userTransactions.get(userId);
        if (ids == null) {
            return List.of();
        }
        ArrayList<Transaction> result = new ArrayList<>();
        // Ids with no matching transaction are skipped; the result is an unmodifiable snapshot in
        // creation order.
        for (String id : ids) {
            Transaction txn = transactions.get(id);
            if (txn != null) {
                result.add(txn);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the total revenue from completed transactions.
     *
     * @return total revenue
     */
    public double totalRevenue() {
        return revenue.sum();
    }

    /**
     * Returns the total number of transactions created.
     *
     * @return transaction count
     */
    public int transactionCount() {
        return count.get();
    }
}
