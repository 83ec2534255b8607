/*
 * Drives the BillingManager of a booted core from plan registration through subscribing,
 * entitlements, invoicing, a single-use promo code, renewals governed by a grace period, and
 * cancellation. It then tests RenewalManager and ReceiptValidator on their own, without a core.
 */
package com.mivetix.core.billing;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class BillingTest {

    @TempDir
    Path configDir;

    @Test
    void subscribeGrantsAndInvoicesThenPromotionsRenewalsAndCancellationWork() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            BillingManager billing = core.services().require(BillingManager.class);
            // The "pro" plan must be registered before subscribing. Subscribing grants
            // "subscription_pro" and leaves a pending invoice for the plan price of 4.99.
            billing.getPlanRegistry().registerPlan(new PlanRegistry.Plan("pro", "Pro", "paid", 4.99, "USD", 30));

            BillingManager.SubscriptionResult result = billing.subscribe("alice", "pro");
            assertTrue(result.success());
            assertEquals(java.util.List.of("subscription_pro"), billing.getEntitlements("alice"));
            InvoiceManager.Invoice invoice = billing.getInvoiceManager().getUserInvoices("alice").get(0);
            assertEquals(4.99, invoice.amount());
            assertEquals("pending", invoice.status());
            // A plan that was never registered cannot be subscribed to.
            assertFalse(billing.subscribe("alice", "gold").success());

            billing.getPromotionManager().createPromo("SPRING", "percentage", 15, 1);
            // The promo was created with one use, so alice's use exhausts it and bob's attempt is
            // invalid.
            assertEquals(15, billing.applyPromo("alice", "SPRING").discount());
            assertFalse(billing.applyPromo("bob", "SPRING").valid());

            String subId = result.subscriptionId();
            long expiry = billing.getSubscription(subId).expiryDate();
            // A fresh subscription is not yet due, so nothing renews.
            assertEquals(0, billing.processRenewals());
            // 31L * 24 * 60 * 60 * 1000 is 31 days in milliseconds, 2 678 400 000, computed as
            // long because it exceeds the int range. With this grace period the subscription
            // counts as due and renews, which moves its expiry later.
            billing.getRenewalManager().setGracePeriod(31L * 24 * 60 * 60 * 1000);
            assertEquals(1, billing.processRenewals());
            assertTrue(billing.getSubscription(subId).expiryDate() > expiry);

            assertTrue(billing.cancelSubscription(subId));
            assertEquals("cancelled", billing.getSubscription(subId).status());
            // A cancelled subscription is skipped by renewal processing, so the diagnostics still
            // show one renewal.
            assertEquals(0, billing.processRenewals());
            assertEquals(1, billing.getBillingDiagnostics().totalRenewals());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aRenewalWithAutoRenewOffCancelsTheSubscription() {
        SubscriptionManager subscriptions = new SubscriptionManager();
        RenewalManager renewals = new RenewalManager(subscriptions);
        String subId = subscriptions.createSubscription("alice", "pro", "card").id();
        // With auto-renew off, a renewal attempt fails and cancels the subscription instead of
        // extending it.
        renewals.cancelAutoRenew(subId);

        assertFalse(renewals.processRenewal(subId).success());
        assertEquals("cancelled", subscriptions.getSubscription(subId).status());
    }

    @Test
    void onlyAStoredReceiptThatIsStillValidPasses() {
        ReceiptValidator validator = new ReceiptValidator();
        validator.storeReceipt("tx-1", "receipt-data-1");

        assertEquals("tx-1", validator.validate("receipt-data-1", "store").transactionId());
        assertFalse(validator.validate("made-up-receipt", "store").valid());
        // "short" is rejected even though it was never stored; a stored receipt passes only while
        // it has not been invalidated.
        assertFalse(validator.validate("short", "store").valid());
        validator.invalidateReceipt("tx-1");
        assertFalse(validator.validate("receipt-data-1", "store").valid());
        // Storing the same transaction and receipt again does not clear the invalidation, and the
        // message says so.
        validator.storeReceipt("tx-1", "receipt-data-1");
        assertEquals("Receipt has been invalidated", validator.validate("receipt-data-1", "store").message());
    }
}
