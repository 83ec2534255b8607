/*
 * Checks the affiliate flow. The bootstrapped test registers an affiliate and a referral link,
 * records one click, converts one sale into a commission and pays the pending balance out once.
 * The other two tests check a per-affiliate commission rate and the fraud verdict rules in
 * isolation.
 */
package com.mivetix.core.affiliate;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AffiliateTest {

    @TempDir
    Path configDir;

    @Test
    void aReferredSaleEarnsACommissionThatIsPaidOutOnce() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            AffiliateManager affiliates = core.services().require(AffiliateManager.class);
            String affiliateId = affiliates.registerAffiliate("carol", "carol@example.com").affiliateId();
            String linkId = affiliates.createReferralLink(affiliateId, "cape-pack").linkId();

            affiliates.recordClick(linkId, "video");
            assertTrue(affiliates.recordConversion(linkId, "dave", 200));
            // A second conversion on a link with one recorded click is refused, as is any
            // conversion on an unknown link id.
            assertFalse(affiliates.recordConversion(linkId, "erin", 200));
            assertFalse(affiliates.recordConversion("no-such-link", "erin", 200));

            AffiliateStats stats = affiliates.getStats(affiliateId);
            assertEquals(1, stats.totalClicks());
            assertEquals(1, stats.totalConversions());
            // A pending balance of 20.0 from one 200 sale works out to 10 percent of the sale.
            assertEquals(20.0, stats.pendingBalance(), 1e-9);

            assertEquals(20.0, affiliates.requestPayout(affiliateId).amount(), 1e-9);
            // The first payout takes the whole 20.0 balance; the second finds nothing left and
            // returns 0.0, while totalEarned keeps the paid amount.
            assertEquals(0.0, affiliates.requestPayout(affiliateId).amount());
            assertEquals(20.0, affiliates.getStats(affiliateId).totalEarned(), 1e-9);
        } finally {
            core.shutdown();
        }
    }

    @Test
    void anAffiliatesOwnRateAppliesToItsConversions() {
        CommissionEngine engine = new CommissionEngine();
        engine.setCommissionRate("aff-1", 0.25);

        // A rate of 0.25 on an amount of 100 gives a commission of 25.0, and the conversion is
        // stored under aff-1.
        assertEquals(25.0, engine.recordConversion("aff-1", "link-1", "dave", 100).commission(), 1e-9);
        assertEquals(1, engine.getAffiliateConversions("aff-1").size());
    }

    @Test
    void aConversionWithoutAClickOrAmountIsFraudulent() {
        FraudDetection fraud = new FraudDetection();
        // A zero in either the second or the third argument gives fraudulent; c3, with neither
        // zero, is clean.
        assertEquals("fraudulent", fraud.analyzeConversion("c1", 10, 0, 1).verdict());
        assertEquals("fraudulent", fraud.analyzeConversion("c2", 0, 1, 1).verdict());
        assertEquals("clean", fraud.analyzeConversion("c3", 10, 1, 1).verdict());
    }
}
