/*
 * Follows one asset through MarketplaceServiceManager in a bootstrapped core. A creator must be
 * registered and verified to publish. A buyer gets a transaction id and the asset in their
 * library, and only owners may review. Deprecation changes the asset's status but keeps its
 * version record. The diagnostics report at the end reflects these steps.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MarketplaceServiceTest {

    @TempDir
    Path configDir;

    @Test
    void aVerifiedCreatorPublishesAndAnOwnerBuysReviewsAndKeepsTheAsset() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            MarketplaceServiceManager market = core.services().require(MarketplaceServiceManager.class);
            MarketplaceAsset sword = new MarketplaceAsset("sword", "Fire Sword", "A burning blade", "ann",
                    "models", "1.2", 4.99, "published", 1000L);
            assertFalse(market.publishAsset("ann", sword), "an unknown creator cannot publish");
            market.getCreatorRegistry().register("bob", "Bob", false);
            assertFalse(market.publishAsset("bob", sword), "an unverified creator cannot publish");
            market.getCreatorRegistry().register("ann", "Ann", true);
            assertTrue(market.publishAsset("ann", sword));
            assertFalse(market.publishAsset("ann", sword), "the id is taken");
            assertEquals(List.of(sword), market.searchAssets("SWORD"));
            // A query of only whitespace matches nothing.
            assertEquals(List.of(), market.searchAssets(" "));

            assertFalse(market.submitReview("joe", "sword", 5, "great"), "only owners review");
            PurchaseResult bought = market.purchaseAsset("joe", "sword");
            assertTrue(bought.success());
            assertNotNull(bought.transactionId());
            // Failures come back as a result carrying a message instead of an exception; a repeat
            // purchase and an unknown id each give their own text.
            assertEquals("Already owned", market.purchaseAsset("joe", "sword").message());
            assertEquals("Asset not found", market.purchaseAsset("joe", "axe").message());
            assertEquals(List.of(sword), market.getLibrary("joe"));
            // A rating above 5 is refused, even from an owner.
            assertFalse(market.submitReview("joe", "sword", 6, "too high"));
            assertTrue(market.submitReview("joe", "sword", 4, "great"));

            assertTrue(market.deprecateAsset("sword"));
            assertEquals("deprecated", market.getAsset("sword").status());
            // The version entry recorded at publish still reads "1.2" after deprecation.
            assertEquals("1.2", market.getAssetVersions("sword").get(0).version());

            // The report values are pinned for the sequence of calls above.
            assertEquals(new MPServiceReport(1, 1, 1, 0),
                    core.services().require(MarketplaceServiceDiagnostics.class).generateReport());
        } finally {
            core.shutdown();
        }
    }
}
