/*
 * Checks that checkout with the default payment fails and leaves the cart intact. Once the payment
 * field is swapped for one that approves every charge, the same cart checks out as one COMPLETED
 * order, and only that order can be refunded. The core is bootstrapped against a temporary config
 * folder and shut down in finally.
 */
package com.mivetix.modules.marketplace.purchase;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.modules.marketplace.MarketplaceModuleTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PurchaseManagerTest {

    @TempDir
    Path configDir;

    @Test
    void checkoutStaysUnpaidUntilATestPaysAndOnlyCompletedOrdersRefund() {
        // Set before bootstrap so the core reads and writes its config under the temporary folder.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PurchaseManager purchases = MarketplaceModuleTest.load(core).getPurchaseManager();
            purchases.addToCart("dragon-wings", 4.99);
            purchases.addToCart("halo", 1.01);
            PurchaseManager.PurchaseOrder unpaid = purchases.checkout();
            assertEquals(PurchaseManager.PurchaseStatus.FAILED, unpaid.status());
            assertEquals(2, purchases.getCart().itemCount());
            // A failed order is handed back as the same instance, not turned into a refund.
            assertSame(unpaid, purchases.requestRefund(unpaid.id()));
            assertEquals(PurchaseManager.PurchaseStatus.FAILED, purchases.giftPurchase("halo", 1.01, "friend").status());

            // Test-only stand-in that pays every positive charge.
            purchases.payment = new PaymentStandIn() {
                @Override
                boolean charge(double amount) {
                    return true;
                }
            };
            PurchaseManager.PurchaseOrder paid = purchases.checkout();
            assertEquals(PurchaseManager.PurchaseStatus.COMPLETED, paid.status());
            // 4.99 + 1.01 = 6.0, so one order covers the whole cart and joins its item ids with a
            // comma.
            assertEquals(6.0, paid.price());
            assertEquals("dragon-wings,halo", paid.itemId());
            assertTrue(purchases.getCart().isEmpty());
            // The cart is empty after the paid checkout, so a second checkout fails.
            assertEquals(PurchaseManager.PurchaseStatus.FAILED, purchases.checkout().status());
            assertEquals(PurchaseManager.PurchaseStatus.REFUNDED, purchases.requestRefund(paid.id()).status());
        } finally {
            core.shutdown();
        }
    }
}
