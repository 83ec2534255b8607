/*
 * Checks the billing service of a booted core. A purchase creates an invoice tied to its
 * transaction, refunds add to the refund total, a coupon is limited by its use count, tax depends
 * on region, and an unknown webhook event type is refused. Two further tests use SubscriptionStore
 * and RenewalScheduler directly, without a core.
 */
package com.mivetix.core.billingservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BillingServiceTest {

    @TempDir
    Path configDir;

    @Test
    void purchaseInvoicesAndRefundsTheAmountWithCouponsAndTax() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            BillingServiceManager service = core.services().require(BillingServiceManager.class);

            TransactionResult purchase = service.processPurchase("alice", "cape-pack", 12.5, "USD");
            assertTrue(purchase.success());
            Invoice invoice = service.getInvoices("alice").get(0);
            assertEquals(purchase.transactionId(), invoice.transactionId());
            assertEquals(12.5, invoice.amount());

            assertTrue(service.processRefund(purchase.transactionId(), "changed mind"));
            assertEquals(12.5, service.getRefundProcessor().totalRefunded());
            // Refunding an unknown transaction fails rather than adding to the total.
            assertFalse(service.processRefund("no-such-transaction", "x"));

            service.getCouponStore().createCoupon("WELCOME", "fixed", 5, 1);
            assertEquals(5, service.getCouponStore().applyCoupon("WELCOME", "alice").discount());
            // Created with one use, the WELCOME coupon is spent by alice, so bob's attempt is
            // invalid.
            assertFalse(service.getCouponStore().applyCoupon("WELCOME", "bob").valid());

            // 50 in the "eu" region gives 10.0 tax, a rate of 20 percent; an unknown region such
            // as "mars" gets no tax.
            assertEquals(10.0, service.getTaxCalculator().calculateTax(50, "eu").taxAmount(), 1e-9);
            assertEquals(0.0, service.getTaxCalculator().calculateTax(50, "mars").taxAmount());

            // The failed-payment event for an existing transaction is accepted.
            assertTrue(service.processWebhook("payment.failed", Map.of("transactionId", purchase.transactionId())));
            assertFalse(service.processWebhook("payment.unknown", Map.of("transactionId", "t")));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aSubscriptionSetToCancelledNoLongerCountsAsActive() {
        SubscriptionStore store = new SubscriptionStore();
        String subId = store.createSubscription("alice", "pro", 4.99, "USD").id();
        assertTrue(store.updateStatus(subId, "cancelled"));
        assertEquals(0, store.activeCount());
    }

    @Test
    void aDueRenewalLeftUnpaidByTheBillingServiceFailsAndStaysDue() {
        RenewalScheduler scheduler = new RenewalScheduler();
        long now = System.currentTimeMillis();
        scheduler.scheduleRenewal("due", now);
        // Ten days ahead in milliseconds, computed as long; only the renewal scheduled at now is
        // due.
        scheduler.scheduleRenewal("later", now + 10L * 24 * 60 * 60 * 1000);

        // Processing returns a result only for the due renewal. That renewal fails and stays in
        // the due list, so a later pass can try it again.
        List<com.mivetix.core.billing.RenewalManager.RenewalResult> results = scheduler.processDueRenewals();

        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertEquals(List.of("due"), scheduler.getDueRenewals());
    }
}
