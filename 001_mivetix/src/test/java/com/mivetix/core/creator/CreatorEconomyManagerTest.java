/*
 * CreatorEconomyManager hands out separate revenue, payout and licence managers, and each is
 * exercised in turn. The checks cover sums and rankings of sales, a payout that moves from pending
 * to paid only once, and a licence's life from creation to revocation.
 */
package com.mivetix.core.creator;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CreatorEconomyManagerTest {

    @Test
    void salesBuildRevenuePayoutsCompleteOnceAndLicencesStayChecked() {
        CreatorEconomyManager economy = new CreatorEconomyManager();
        var revenue = economy.revenueManager();
        revenue.recordSale("c-1", "pack", 5.0);
        revenue.recordSale("c-1", "pack", 5.0);
        revenue.recordSale("c-2", "map", 12.0);
        assertEquals(10.0, revenue.getRevenue("c-1"));
        assertEquals(2, revenue.getSalesByProduct("pack"));
        // Creators are ranked by revenue, highest first: c-2 with 12.0 comes ahead of c-1 with
        // 10.0.
        assertEquals(List.of("c-2", "c-1"), revenue.topCreators(5));

        var payouts = economy.payoutManager();
        // A zero amount is refused.
        assertFalse(payouts.requestPayout("c-1", 0).success());
        var payout = payouts.requestPayout("c-1", 8.0);
        // The 8.0 request counts as pending until processed. After that a second process call
        // returns false and the total paid stays 8.0.
        assertEquals(8.0, payouts.totalPendingAmount());
        assertTrue(payouts.processPayout(payout.payoutId()));
        assertFalse(payouts.processPayout(payout.payoutId()), "paid once");
        assertEquals(8.0, payouts.totalPaidAmount());

        var licences = economy.licenseManager();
        var licence = licences.createLicense("pack", "personal");
        assertTrue(licences.validate(licence.id()));
        // A fresh licence validates but names no owner, so isLicensed is false for any player.
        assertFalse(licences.isLicensed("pack", "p-1"), "a licence names no owner until one is set");
        assertFalse(licences.validate("made-up"));
        assertTrue(licences.revoke(licence.id()));
        assertFalse(licences.validate(licence.id()));
        // Revoking a licence that is already revoked returns false.
        assertFalse(licences.revoke(licence.id()));
    }
}
