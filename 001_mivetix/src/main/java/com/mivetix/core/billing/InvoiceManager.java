/*
 * Creates invoices in status "pending" with random UUID ids, and indexes them both by invoice id
 * and by user. Invoice records are immutable, so markPaid and markFailed replace the stored record
 * with a copy that carries the new status. totalOutstanding adds up a user's pending amounts and
 * totalRevenue adds up paid amounts across all users, both by comparing the literal status
 * strings.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Invoice manager for creating and tracking billing invoices.
 */
public class InvoiceManager {

    private static final Logger log = LoggerFactory.getLogger(InvoiceManager.class);

    private final ConcurrentHashMap<String, Invoice> invoices = new ConcurrentHashMap<>();
    /**
     * Invoice ids per user in creation order; each id points to an entry in invoices.
     */
    private final ConcurrentHashMap<String, List<String>> userInvoices = new ConcurrentHashMap<>();

    public Invoice createInvoice(String userId, String subId, double amount, String currency) {
        if (userId == null || subId == null || currency == null) {
            log.warn("Cannot create invoice with null fields");
            return null;
        }
        // Only negative amounts are refused; an amount of 0 still creates an invoice.
        if (amount < 0) {
            log.warn("Cannot create invoice with negative amount");
            return null;
        }
        String id = UUID.randomUUID().toString();
        Invoice invoice = new Invoice(id, userId, subId, amount, currency,
                "pending", System.currentTimeMillis());
        invoices.put(id, invoice);
        userInvoices.computeIfAbsent(userId, k -> new ArrayList<>()).add(id);
        log.debug("Created invoice {} for user {} amount {}", id, userId, amount);
        return invoice;
    }

    public Invoice getInvoice(String invoiceId) {
        if (invoiceId == null) return null;
        return invoices.get(invoiceId);
    }

    public List<Invoice> getUserInvoices(String userId) {
        if (userId == null) return List.of();
        List<String> ids = userInvoices.get(userId);
        if (ids == null) return List.of();
        // The ids are looked up in invoices on each call, so status changes made by markPaid or
        // markFailed appear here.
        return ids.stream().map(invoices::get).collect(Collectors.toList());
    }

    public void markPaid(String invoiceId) {
        if (invoiceId == null) return;
        Invoice existing = invoices.get(invoiceId);
        if (existing == null) return;
        // Works from any current status, so a failed invoice can later become paid; an unknown id
        // is ignored.
        invoices.put(invoiceId, new Invoice(existing.id(), existing.userId(),
                existing.subId(), existing.amount(), existing.currency(),
                "paid", existing.createdAt()));
        log.debug("Invoice {} marked as paid", invoiceId);
    }

    public void markFailed(String invoiceId) {
        if (invoiceId == null) return;
        Invoice existing = invoices.get(invoiceId);
        if (existing == null) return;
        invoices.put(invoiceId, new Invoice(existing.id(), existing.userId(),
                existing.subId(), existing.amount(), existing.currency(),
                "failed", existing.createdAt()));
        log.debug("Invoice {} marked as failed", invoiceId);
    }

    /**
     * For example, pending invoices of 10 and 5 plus a paid invoice of 20 give 15.
     */
    public double totalOutstanding(String userId) {
        if (userId == null) return 0;
        return getUserInvoices(userId).stream()
                .filter(i -> "pending".equals(i.status()))
                .mapToDouble(Invoice::amount)
                .sum();
    }

    /**
     * Sums paid invoices of all users; pending and failed invoices add nothing.
     */
    public double totalRevenue() {
        return invoices.values().stream()
                .filter(i -> "paid".equals(i.status()))
                .mapToDouble(Invoice::amount)
                .sum();
    }

    public record Invoice(String id, String userId, String subId, double amount,
                           String currency, String status, long createdAt) {}
}
