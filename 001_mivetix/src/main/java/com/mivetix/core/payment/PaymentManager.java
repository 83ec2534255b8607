/*
 * Drives a payment from request to completed transaction and fronts refunds, receipt checks,
 * currency conversion and fraud lookups, handing each step to a collaborator passed into the
 * constructor. processPayment checks its arguments, resolves an enabled provider, opens a
 * transaction in the store, screens it for fraud, asks the provider to charge it, then completes
 * it and stores a receipt. Every exit from processPayment records exactly one outcome in the
 * diagnostics, so their success and failure counts match the calls made.
 */
package com.mivetix.core.payment;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.billing.ReceiptValidator;
import com.mivetix.core.billingservice.Transaction;
import com.mivetix.core.billingservice.TransactionStore;

/**
 * Main entry point for payment processing.
 */
public class PaymentManager {

    private static final Logger log = LoggerFactory.getLogger(PaymentManager.class);

    private final ProviderRegistry providerRegistry;
    private final TransactionStore transactionManager;
    private final RefundManager refundManager;
    private final ReceiptValidator receiptValidator;
    private final CurrencyManager currencyManager;
    private final FraudDetectionManager fraudDetectionManager;
    private final WebhookProcessor webhookProcessor;
    private final PaymentDiagnostics paymentDiagnostics;

    public PaymentManager(
        ProviderRegistry providerRegistry,
        TransactionStore transactionManager,
        RefundManager refundManager,
        ReceiptValidator receiptValidator,
        CurrencyManager currencyManager,
        FraudDetectionManager fraudDetectionManager,
        WebhookProcessor webhookProcessor,
        PaymentDiagnostics paymentDiagnostics
    ) {
        this.providerRegistry = providerRegistry;
        this.transactionManager = transactionManager;
        this.refundManager = refundManager;
        this.receiptValidator = receiptValidator;
        this.currencyManager = currencyManager;
        this.fraudDetectionManager = fraudDetectionManager;
        this.webhookProcessor = webhookProcessor;
        this.paymentDiagnostics = paymentDiagnostics;
    }

    public ProviderRegistry getProviderRegistry() {
        return providerRegistry;
    }

    public PaymentResult processPayment(String provider, double amount, String currency) {
        log.info("Processing payment: provider={}, amount={}, currency={}", provider, amount, currency);

        // Rejected before any lookup or transaction, so bad input leaves nothing in the store; a
        // null provider is counted under "unknown" because diagnostics are keyed by provider name.
        if (provider == null || currency == null || amount <= 0) {
            paymentDiagnostics.recordPayment(provider != null ? provider : "unknown", false);
            return new PaymentResult(false, null, "Invalid payment parameters");
        }

        ProviderRegistry.PaymentProvider prov = providerRegistry.get(provider);
        // A registered but disabled provider is treated the same as an unknown one.
        if (prov == null || !prov.enabled()) {
            paymentDiagnostics.recordPayment(provider, false);
            return new PaymentResult(false, null, "Provider not available");
        }

        // The transaction is opened only after the provider checks pass; from here on each failure
        // marks it failed and returns its id, so the caller can look it up.
        Transaction tx = transactionManager.createTransaction("user", provider, amount, currency);

        FraudResult fraud = fraudDetectionManager.checkTransaction(tx.id(), amount, tx.userId());
        // A flagged check also raises the separate fraud-alert count, on top of the failed
        // payment.
        if (fraud.flagged()) {
            transactionManager.failTransaction(tx.id(), "Fraud detected: " + fraud.reason());
            paymentDiagnostics.recordPayment(provider, false);
            paymentDiagnostics.recordFraudAlert();
            return new PaymentResult(false, tx.id(), "Fraud detected: " + fraud.reason());
        }

        // The provider charges the payment; a payment it leaves unpaid fails the transaction.
        if (!prov.charge(tx.id(), amount, currency)) {
            transactionManager.failTransaction(tx.id(), "Unpaid");
            paymentDiagnostics.recordPayment(provider, false);
            return new PaymentResult(false, tx.id(), "Payment not completed by provider");
        }
        transactionManager.completeTransaction(tx.id());
        // The receipt is stored only after the transaction is completed, and its text is built
        // from the transaction id alone.
        receiptValidator.storeReceipt(tx.id(), "Receipt for " + tx.id());
        paymentDiagnostics.recordPayment(provider, true);
        log.info("Payment completed: transactionId={}", tx.id());
        return new PaymentResult(true, tx.id(), "Payment processed successfully");
    }

    public boolean refundPayment(String transactionId) {
        if (transactionId == null) return false;

        Transaction tx = transactionManager.getTransaction(transactionId);
        // Only a status of exactly "completed" is refundable; a null id, an unknown id or any
        // other status returns false without reaching the refund manager.
        if (tx == null || !"completed".equals(tx.status())) {
            return false;
        }

        RefundManager.RefundResult result = refundManager.requestRefund(transactionId, "Customer request");
        // The result rests on the refund request alone; processRefund then runs for the new refund
        // id, and what it reports is not consulted before returning true.
        if (result.success()) {
            refundManager.processRefund(result.refundId());
            paymentDiagnostics.recordRefund();
            return true;
        }
        return false;
    }

    public boolean validateReceipt(String receiptData) {
        // Every receipt is checked with the fixed "default" argument.
        ReceiptValidator.ReceiptValidation check = receiptValidator.validate(receiptData, "default");
        return check.valid();
    }

    public double convertCurrency(double amount, String from, String to) {
        double result = currencyManager.convert(amount, from, to);
        // Counted only after convert returns, so a conversion that throws is not recorded.
        paymentDiagnostics.recordCurrencyConversion();
        return result;
    }

    public FraudResult fraudCheck(String transactionId) {
        // The transaction's own amount and user are checked; an unknown id counts as 0 by "system".
        Transaction tx = transactionManager.getTransaction(transactionId);
        return tx == null ? fraudDetectionManager.checkTransaction(transactionId, 0, "system")
                : fraudDetectionManager.checkTransaction(transactionId, tx.amount(), tx.userId());
    }
}
