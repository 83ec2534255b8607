/*
 * Checks that donations add to their recipient's campaign, produce receipts and appear in the
 * donor's history. Refunds must return the donated amount, and unknown ids must give null.
 * Campaigns and history are read back by position, in creation order.
 */
package com.mivetix.core.donations;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DonationTest {

    @TempDir
    Path configDir;

    @Test
    void aDonationCountsTowardItsRecipientsGoalAndHasAReceipt() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DonationManager donations = core.services().require(DonationManager.class);
            donations.createCampaign("streamer", "New PC", 100);
            donations.createCampaign("artist", "Tablet", 50);

            DonationRecord donation = donations.createDonation("fan", "streamer", 30, "USD", false);
            // Two donations to "streamer", 30 and 25, sum to 55.0 on its campaign. The artist's
            // campaign stays at 0.0.
            donations.createDonation("fan", "streamer", 25, "USD", false);

            CampaignRecord goal = donations.getCampaigns().get(0);
            assertEquals(55.0, goal.raisedAmount(), 1e-9);
            assertEquals(0.0, donations.getCampaigns().get(1).raisedAmount());
            // The receipt is looked up by the donation id and carries that donation's amount.
            ReceiptRecord receipt = donations.getReceipt(donation.donationId());
            assertEquals(30.0, receipt.amount());
            assertEquals(2, donations.getDonationHistory("fan").size());
            assertEquals(30.0, donations.processRefund(donation.donationId(), "mistake").amount());
            // Refunding an unknown donation id returns null.
            assertNull(donations.processRefund("missing", "mistake"));
            donations.createDonation("fan", "streamer", 5, "USD", true);
            // The recurring donation is third in the history, so the history keeps the order of
            // creation.
            assertTrue(donations.getDonationHistory("fan").get(2).recurring());
        } finally {
            core.shutdown();
        }
    }
}
