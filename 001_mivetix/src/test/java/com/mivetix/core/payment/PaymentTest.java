/*
 * Covers the payment manager of a bootstrapped core. The built-in "card" provider does not
 * complete a charge, an unknown provider is reported by message, and a large amount is flagged as
 * fraud. The tests also cover currency conversion, and receipts and refunds for a provider
 * registered only in this test that does pay. Separate tests exercise fraud detection by
 * transaction count per user and conversion to an unknown currency.
 */
package com.mivetix.core.payment;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PaymentTest {

    @TempDir
    Path configDir;

    /** A provider that pays every charge; it exists only here, among the tests. */
    record PaidProvider(String name) implements ProviderRegistry.PaymentProvider {
        public boolean enabled() { return true; }
        public boolean charge(String transactionId, double amount, String currency) { return true; }
    }

    @Test
    void aChargeIsLeftUnpaidByTheStandInAndAPaidOneHasAReceiptAndOneRefund() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PaymentManager payments = core.services().require(PaymentManager.class);

            // A failed charge still gets a transaction id, but it has no valid receipt and cannot
            // be refunded.
            PaymentResult unpaid = payments.processPayment("card", 9.99, "USD");
            assertFalse(unpaid.success());
            assertNotNull(unpaid.transactionId());
            assertFalse(payments.validateReceipt("Receipt for " + unpaid.transactionId()));
            assertFalse(payments.refundPayment(unpaid.transactionId()));
            assertEquals("Provider not available", payments.processPayment("bank", 9.99, "USD").message());
            // 50,000 is flagged. fraudCheck later finds the flag under that transaction id, while
            // the 9.99 charge stays unflagged.
            PaymentResult flagged = payments.processPayment("card", 50_000, "USD");
            assertTrue(flagged.message().startsWith("Fraud detected"));
            assertTrue(payments.fraudCheck(flagged.transactionId()).flagged());
            assertFalse(payments.fraudCheck(unpaid.transactionId()).flagged());
            // 100 EUR converts to 108.0 USD, so the EUR-to-USD rate is 1.08.
            assertEquals(108.0, payments.convertCurrency(100, "EUR", "USD"), 1e-9);

            payments.getProviderRegistry().register(new PaidProvider("test-paid"));
            PaymentResult paid = payments.processPayment("test-paid", 9.99, "USD");
            assertTrue(paid.success());
            // A receipt is valid only in the form "Receipt for <id>" and only for a paid
            // transaction.
            assertTrue(payments.validateReceipt("Receipt for " + paid.transactionId()));
            assertTrue(payments.refundPayment(paid.transactionId()));
            // A paid transaction can be refunded once; the second attempt returns false.
            assertFalse(payments.refundPayment(paid.transactionId()));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void tooManyPaymentsByOneUserWithinAMinuteAreFlagged() {
        FraudDetectionManager fraud = new FraudDetectionManager();
        for (int i = 0; i < 10; i++) {
            // Ten small transactions by one user pass. The eleventh is flagged, while another
            // user's first transaction is not, so the count is kept per user.
            assertFalse(fraud.checkTransaction("tx-" + i, 5, "alice").flagged());
        }
        assertTrue(fraud.checkTransaction("tx-10", 5, "alice").flagged());
        assertFalse(fraud.checkTransaction("tx-11", 5, "bob").flagged());
    }

    @Test
    void anUnknownCurrencyCannotBeConverted() {
        // Conversion to a currency without a rate throws instead of returning a value.
        assertThrows(IllegalArgumentException.class, () -> new CurrencyManager().convert(1, "USD", "XYZ"));
    }
}
