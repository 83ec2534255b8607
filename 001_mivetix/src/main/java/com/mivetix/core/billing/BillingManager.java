package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

/**
 * Central billing manager coordinating subscriptions, payments, and entitlements.
 */
public class BillingManager {

    private static final Logger log = LoggerFactory.getLogger(BillingManager.class);

    private final SubscriptionManager subscriptionManager;
    private final PlanRegistry planRegistry;
    private final InvoiceManager invoiceManager;
    private final EntitlementManager entitlementManager;
    private final RenewalManager renewalManager;
    private final PromotionManager promotionManager;
    private final ReceiptValidator receiptValidator;
    private final BillingCache billingCache;
    private final BillingDiagnostics billingDiagnostics;

    public BillingManager(
            SubscriptionManager subscriptionManager,
            PlanRegistry planRegistry,
            InvoiceManager invoiceManager,
            EntitlementManager entitlementManager,
            RenewalManager renewalManager,
            PromotionManager promotionManager,
            ReceiptValidator receiptValidator,
            BillingCache billingCache,
            BillingDiagnostics billingDiagnostics) {
        this.subscriptionManager = subscriptionManager;
        this.planRegistry = planRegistry;
        this.invoiceManager = invoiceManager;
        this.entitlementManager = entitlementManager;
        this.renewalManager = renewalManager;
        this.promotionManager = promotionManager;
        this.receiptValidator = receiptValidator;
        this.billingCache = billingCache;
        this.billingDiagnostics = billingDiagnostics;
    }

    /**
     * Gets the subscription manager.
     *
     * @return The SubscriptionManager instance
     */
    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    /**
     * Gets the plan registry.
     *
     * @return The PlanRegistry instance
     */
    public PlanRegistry getPlanRegistry() {
        return planRegistry;
    }

    /**
     * Gets the invoice manager.
     *
     * @return The InvoiceManager instance
     */
    public InvoiceManager getInvoiceManager() {
        return invoiceManager;
    }

    /**
     * Gets the entitlement manager.
     *
     * @return The EntitlementManager instance
     */
    public EntitlementManager getEntitlementManager() {
        return entitlementManager;
    }

    /**
     * Gets the renewal manager.
     *
     * @return The RenewalManager instance
     */
    public RenewalManager getRenewalManager() {
        return renewalManager;
    }

    /**
     * Gets the promotion manager.
     *
     * @return The PromotionManager instance
     */
    public PromotionManager getPromotionManager() {
        return promotionManager;
    }

    /**
     * Gets the receipt validator.
     *
     * @return The ReceiptValidator instance
     */
    public ReceiptValidator getReceiptValidator() {
        return receiptValidator;
    }

    /**
     * Gets the billing cache.
     *
     * @return The BillingCache instance
     */
    public BillingCache getBillingCache() {
        return billingCache;
    }

    /**
     * Gets the billing diagnostics.
     *
     * @return The BillingDiagnostics instance
     */
    public BillingDiagnostics getBillingDiagnostics() {
        return billingDiagnostics;
    }

    /**
     * Handles user subscription to a plan.
     *
     * @param userId the user ID
     * @param planId the plan ID
     * @return the subscription result
     */
    public SubscriptionResult subscribe(String userId, String planId) {
        if (userId == null || planId == null) {
            return new SubscriptionResult(false, null, "User ID and plan ID required");
        }

        PlanRegistry.Plan plan = planRegistry.getPlan(planId);
        if (plan == null) {
            return new SubscriptionResult(false, null, "Plan not found");
        }

        SubscriptionManager.Subscription sub = subscriptionManager.createSubscription(
                userId, planId, "default");
        if (sub == null) {
            return new SubscriptionResult(false, null, "Failed to create subscription");
        }

        // Nothing charges the plan here, so its invoice stays pending until it is paid.
        invoiceManager.createInvoice(userId, sub.id(), plan.price(), plan.currency());

        entitlementManager.grantEntitlement(userId, "subscription_" + planId);
        billingCache.cacheEntitlements(userId,
                entitlementManager.getUserEntitlements(userId));

        billingDiagnostics.recordSubscription();
        log.info("User {} subscribed to plan {} (sub={})", userId, planId,
                sub.id());
        return new SubscriptionResult(true, sub.id(), "Subscribed successfully");
    }

    /**
     * Cancels a subscription.
     *
     * @param subId the subscription ID
     * @return true if cancelled, false otherwise
     */
    public boolean cancelSubscription(String subId) {
        if (subId == null) {
            return false;
        }

        boolean cancelled = subscriptionManager.cancelSubscription(subId);
        if (cancelled) {
            SubscriptionManager.Subscription sub = subscriptionManager
                    .getSubscription(subId);
            if (sub != null) {
                billingCache.invalidateCache(sub.userId());
            }
            billingDiagnostics.recordCancellation();
            log.info("Subscription cancelled: {}", subId);
        }
        return cancelled;
    }

    /**
     * Gets subscription details.
     *
     * @param subId the subscription ID
     * @return the subscription, or null if not found
     */
    public SubscriptionManager.Subscription getSubscription(String subId) {
        return subscriptionManager.getSubscription(subId);
    }

    /**
     * Gets user entitlements.
     *
     * @param userId the user ID
     * @return list of entitlements
     */
    public List<String> getEntitlements(String userId) {
        if (userId == null) {
            return List.of();
        }

        if (billingCache.isCached(userId)) {
            return billingCache.getCachedEntitlements(userId);
        }

        List<String> features = entitlementManager.getUserEntitlements(userId);
        billingCache.cacheEntitlements(userId, features);
        return features;
    }

    /**
     * Applies a promo code.
     *
     * @param userId the user ID
     * @param code the promo code
     * @return the promotion result
     */
    public PromotionManager.PromoResult applyPromo(String userId, String code) {
        if (userId == null || code == null) {
            return new PromotionManager.PromoResult(false, 0.0,
                    "User ID and code required");
        }
        return promotionManager.applyPromo(code, userId);
    }

    /**
     * Processes subscription renewals.
     *
     * @return the number of renewals processed
     */
    public int processRenewals() {
        int count = renewalManager.processAllDueRenewals();
        for (int i = 0; i < count; i++) {
            billingDiagnostics.recordRenewal();
        }
        log.debug("Processed {} renewals", count);
        return count;
    }

    /**
     * Validates a purchase receipt.
     *
     * @param receipt the receipt data
     * @return true if valid, false otherwise
     */
    public boolean validateReceipt(String receipt) {
        if (receipt == null) {
            return false;
        }
        ReceiptValidator.ReceiptValidation validation = receiptValidator
                .validate(receipt, "direct");
        return validation.valid();
    }

    /**
     * Result of a subscription operation.
     */
    public record SubscriptionResult(boolean success, String subscriptionId,
                                      String message) {}
}
