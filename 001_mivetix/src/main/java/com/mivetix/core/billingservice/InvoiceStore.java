package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps invoices in memory, keyed by a random UUID string, with an index from user id to that
 * user's invoice ids in creation order.
 */
public class InvoiceStore {
    private static final Logger log = LoggerFactory.getLogger(InvoiceStore.class);
    private final Map<String, Invoice> invoices = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userInvoices = new ConcurrentHashMap<>();

    /**
     * Creates an invoice for a transaction.
     *
     * @param userId      the user ID
     * @param transactionId the transaction ID
     * @param amount      the invoice amount
     * @param currency    the currency code
     * @return the created invoice, or null if arguments are invalid
     */
    public Invoice createInvoice(String userId, String transactionId, double amount, String currency) {
        if (userId == null || transactionId == null || currency == null) {
            log.warn("Cannot create invoice with null arguments");
            return null;
        }
        // Each call gets a fresh UUID, so two calls with the same transaction id give two separate
        // invoices.
        String id = UUID.randomUUID().toString();
        long createdAt = Instant.now().toEpochMilli();
        // Every new invoice starts as "pending"; markPaid and markFailed only act on that state.
        Invoice invoice = new Invoice(id, userId, transactionId, amount, currency, "pending", createdAt);
        invoices.put(id, invoice);
        // The invoice is stored before its id is added to the user's list, so an id read from the
        // list already resolves in invoices.
        userInvoices.computeIfAbsent(userId, k -> new ArrayList<>()).add(id);
        log.info("Created invoice {} for user {} amount {}", id, userId, amount);
        return invoice;
    }

    /**
     * Retrieves an invoice by ID.
     *
     * @param invoiceId the invoice ID
     * @return the invoice, or null if not found
     */
    public Invoice getInvoice(String invoiceId) {
        if (invoiceId == null) {
            return null;
        }
        return invoices.get(invoiceId);
    }

    /**
     * Retrieves all invoices for a user.
     *
     * @param userId the user ID
     * @return list of invoices (may be empty)
     */
    public List<Invoice> getUserInvoices(String userId) {
        if (userId == null) {
            return List.of();
        }
        List<String> ids = userInvoices.get(userId);
        if (ids == null) {
            return List.of();
        }
        ArrayList<Invoice> result = new ArrayList<>();
        for (String id : ids) {
            // Ids with no matching invoice are skipped rather than returned as null.
            Invoice inv = invoices.get(id);
            if (inv != null) {
                result.add(inv);
            }
        }
        // Unmodifiable snapshot; later status changes replace the stored record and do not show up
        // in this list.
        return List.copyOf(result);
    }

    /**
     * Marks an invoice as paid.
     *
     * @param invoiceId the invoice ID
     * @return true if the status was updated
     */
    public boolean markPaid(String invoiceId) {
        if (invoiceId == null) {
            return false;
        }
        Invoice inv = invoices.get(invoiceId);
        if (inv == null) {
            return false;
        }
        // Only a pending invoice can change, so a paid or failed invoice stays as it is and the
        // call returns false.
        if (!"pending".equals(inv.status())) {
            return false;
        }
        // The stored record is replaced by a copy that differs only in status.
        Invoice updated = new Invoice(
                inv.id(), inv.userId(), inv.transactionId(),
                inv.amount(), inv.currency(),
                "paid", inv.createdAt()
        );
        invoices.put(invoiceId, updated);
        log.info("Invoice {} marked paid", invoiceId);
        return true;
    }

    /**
     * Marks an invoice as failed.
     *
     * @param invoiceId the invoice ID
     * @return true if the status was updated
     */
    public boolean markFailed(String invoiceId) {
        if (invoiceId == null) {
            return false;
        }
        Invoice inv = invoices.get(invoiceId);
        if (inv == null) {
            return false;
        }
        // Same rule as markPaid: pending is the only state that can move on.
        if (!"pending".equals(inv.status())) {
            return false;
        }
        Invoice updated = new Invoice(
                inv.id(), inv.userId(), inv.transactionId(),
                inv.amount(), inv.currency(),
                "failed", inv.createdAt()
        );
        invoices.put(invoiceId, updated);
        log.info("Invoice {} marked failed", invoiceId);
        return true;
    }

    /**
     * Calculates the total outstanding (pending) amount for a user.
     *
     * @param userId the user ID
     * @return total outstanding amount
     */
    public double totalOutstanding(String userId) {
        if (userId == null) {
            return 0.0;
        }
        List<String> ids = userInvoices.get(userId);
        if (ids == null) {
            return 0.0;
        }
        // Example: pending invoices of 10.0 and 5.5 plus a paid one of 20.0 give 15.5; amounts are
        // added as given without looking at currency.
        double total = 0.0;
        for (String id : ids) {
            Invoice inv = invoices.get(id);
            if (inv == null) {
                continue;
            }
            if ("pending".equals(inv.status())) {
                total += inv.amount();
            }
        }
        return total;
    }
}
