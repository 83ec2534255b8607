/*
 * Fronts the billing service. It owns one instance of each store and processor, runs purchases,
 * refunds, webhooks and lookups through them, and records outcomes in its diagnostics. A purchase
 * creates a transaction, completes it at once and then writes an invoice. A refund looks up the
 * transaction, files a refund request and processes it for the transaction's amount. Webhooks
 * complete or fail the transaction named in the payload, and subscription and invoice queries pass
 * straight to their stores.
 */
package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class BillingServiceManager {
    private static final Logger log = LoggerFactory.getLogger(BillingServiceManager.class);
    /**
     * Each manager builds its own stores, so no state is shared between BillingServiceManager
     * instances.
     */
    private final TransactionStore transactionStore = new TransactionStore();
    private final InvoiceStore invoiceStore = new InvoiceStore();
    private final SubscriptionStore subscriptionStore = new SubscriptionStore();
    private final RenewalScheduler renewalScheduler = new RenewalScheduler();
    private final RefundProcessor refundProcessor = new RefundProcessor();
    private final CouponStore couponStore = new CouponStore();
    private final TaxCalculator taxCalculator = new TaxCalculator();
    /**
     * Has no getter, so its counts are reachable only through this class's own calls.
     */
    private final BillingServiceDiagnostics diagnostics = new BillingServiceDiagnostics();

    public RefundProcessor getRefundProcessor() { return refundProcessor; }
    public CouponStore getCouponStore() { return couponStore; }
    public TaxCalculator getTaxCalculator() { return taxCalculator; }
    public RenewalScheduler getRenewalScheduler() { return renewalScheduler; }

    public TransactionResult processPurchase(String userId, String itemId, double amount, String currency) {
        // amount is not checked, only the three reference arguments. A null argument counts as
        // both a failed purchase and an error.
        if (userId == null || itemId == null || currency == null) {
            diagnostics.recordPurchase(false);
            diagnostics.recordError("processPurchase", "null arguments");
            return new TransactionResult(false, null, "invalid arguments");
        }
        Transaction txn = transactionStore.createTransaction(userId, itemId, amount, currency);
        if (txn == null) {
            diagnostics.recordPurchase(false);
            diagnostics.recordError("processPurchase", "failed to create transaction");
            return new TransactionResult(false, null, "transaction creation failed");
        }
        // The transaction is completed immediately after creation, within the same call.
        boolean completed = transactionStore.completeTransaction(txn.id());
        if (completed) {
            // An invoice is written only after completion succeeds, for the requested amount and
            // currency.
            invoiceStore.createInvoice(userId, txn.id(), amount, currency);
            diagnostics.recordPurchase(true);
            log.info("Purchase processed for user {} item {} amount {}", userId, itemId, amount);
            return new TransactionResult(true, txn.id(), "purchase successful");
        } else {
            diagnostics.recordPurchase(false);
            diagnostics.recordError("processPurchase", "completion failed");
            // A failed completion still returns the transaction id so the caller can refer to it.
            return new TransactionResult(false, txn.id(), "purchase failed");
        }
    }

    public boolean processRefund(String transactionId, String reason) {
        if (transactionId == null) {
            diagnostics.recordError("processRefund", "null transactionId");
            return false;
        }
        Transaction txn = transactionStore.getTransaction(transactionId);
        if (txn == null) {
            diagnostics.recordError("processRefund", "unknown transaction");
            return false;
        }
        RefundRecord refund = refundProcessor.requestRefund(transactionId, reason);
        if (refund == null) {
            diagnostics.recordError("processRefund", "refund request failed");
            return false;
        }
        // The refund is processed for the transaction's full stored amount; reason is passed only
        // to requestRefund.
        boolean processed = refundProcessor.processRefund(refund.id(), txn.amount());
        // If processing returns false, the method returns false without recording an error, unlike
        // the earlier failure paths.
        if (processed) {
            diagnostics.recordRefund();
            log.info("Refund processed for transaction {}", transactionId);
        }
        return processed;
    }

    public boolean processWebhook(String webhookType, Map<String, String> payload) {
        if (webhookType == null || payload == null) {
            diagnostics.recordError("processWebhook", "null arguments");
            return false;
        }
        if ("payment.success".equals(webhookType)) {
            String txnId = payload.get("transactionId");
            if (txnId != null) {
                // The result of completeTransaction is not checked; the webhook reports success as
                // soon as a transactionId is present.
                transactionStore.completeTransaction(txnId);
                log.info("Webhook payment.success processed for {}", txnId);
                return true;
            }
        } else if ("payment.failed".equals(webhookType)) {
            String txnId = payload.get("transactionId");
            // A missing reason becomes "unknown".
            String reason = payload.getOrDefault("reason", "unknown");
            if (txnId != null) {
                transactionStore.failTransaction(txnId, reason);
                log.info("Webhook payment.failed processed for {}", txnId);
                return true;
            }
        }
        // A known webhook type whose payload lacks transactionId also ends here and is logged as
        // an unhandled type.
        diagnostics.recordError("processWebhook", "unhandled type: " + webhookType);
        return false;
    }

    public List<Invoice> getInvoices(String userId) {
        if (userId == null) return List.of();
        return invoiceStore.getUserInvoices(userId);
    }

    public List<Subscription> getSubscriptions(String userId) {
        if (userId == null) return List.of();
        return subscriptionStore.getUserSubscriptions(userId);
    }

    public boolean updateSubscription(String subId, String status) {
        if (subId == null || status == null) return false;
        // status is passed through as given; which values are accepted is decided by the
        // subscription store.
        return subscriptionStore.updateStatus(subId, status);
    }
}
