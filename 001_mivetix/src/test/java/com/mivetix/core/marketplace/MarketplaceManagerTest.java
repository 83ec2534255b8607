/*
 * Drives MarketplaceManager without a bootstrapped core, through its catalog, search, purchase,
 * download and review managers, which all work from one item catalog. The config-dir property
 * still matters, because downloads are written under it. A local FileServer serves the one
 * downloadable item.
 */
package com.mivetix.core.marketplace;

import com.mivetix.core.marketplace.CatalogManager.MarketplaceItem;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MarketplaceManagerTest {

    @TempDir
    Path configDir;

    @Test
    void anItemFoundBySearchIsBoughtOnceRefundedDownloadedAndRated() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MarketplaceManager marketplace = new MarketplaceManager();
        var sword = new MarketplaceItem("i-sword", "Iron Sword Skin", "c-1", "skins", 2.5, 0, 0, false, "1.0");
        var cape = new MarketplaceItem("i-cape", "Night Cape", "c-2", "capes", 4.0, 0, 0, true, "1.0");
        assertTrue(marketplace.catalogManager().addItem(sword));
        assertTrue(marketplace.catalogManager().addItem(cape));
        // A second add with an existing id is refused.
        assertFalse(marketplace.catalogManager().addItem(sword));
        // Only the cape has its featured flag set.
        assertEquals(List.of(cape), marketplace.catalogManager().featuredItems());

        assertEquals(List.of(sword), marketplace.searchManager().search("SWORD"));
        // The upper bound is inclusive: the cape at 4.0 matches the range 3 to 4.
        assertEquals(List.of(cape), marketplace.searchManager().searchByPriceRange(3, 4));
        // Recent searches come newest first, and a price search is recorded as "price:" followed
        // by its two bounds.
        assertEquals(List.of("price:3.0-4.0", "SWORD"), marketplace.searchManager().recentSearches());

        var purchases = marketplace.purchaseManager();
        assertTrue(purchases.purchase("p-1", "i-sword").success());
        assertFalse(purchases.purchase("p-1", "i-sword").success(), "bought once");
        assertFalse(purchases.purchase("p-1", "i-none").success());
        assertTrue(purchases.purchase("p-2", "i-sword").success());
        // Two buyers each paid 2.5, so revenue is 5.0. Refunding one brings it to 2.5, and
        // refunding the same purchase again is refused.
        assertEquals(5.0, purchases.totalRevenue());
        assertTrue(purchases.refund("p-1", "i-sword"));
        assertFalse(purchases.refund("p-1", "i-sword"));
        assertEquals(2.5, purchases.totalRevenue());

        var downloads = marketplace.downloadManager();
        try (FileServer server = new FileServer(Map.of("/items/i-cape.zip", new byte[] {1, 2, 3}))) {
            // The item id plus ".zip" is fetched below this base URL and saved as
            // downloads/i-cape.zip under the config folder.
            downloads.setBaseUrl(server.url("/items/"));
            var download = downloads.download("i-cape");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Path.of(download.path())));
            assertEquals(configDir.resolve("downloads/i-cape.zip").toString(), download.path());
            // The server has no file for i-sword, so the failure is recorded and the item is not
            // left marked as downloading.
            assertFalse(downloads.download("i-sword").success(), "not served: HTTP 404");
        }
        assertEquals(List.of("i-cape"), downloads.completedDownloads());
        assertEquals(List.of("i-sword"), downloads.failedDownloads());
        assertFalse(downloads.isDownloading("i-sword"));
        // An id missing from the catalog also fails.
        assertFalse(downloads.download("i-none").success());

        var reviews = marketplace.reviewManager();
        assertTrue(reviews.addReview("i-sword", "p-2", 4, "nice"));
        assertTrue(reviews.addReview("i-sword", "p-3", 5, null));
        assertFalse(reviews.addReview("i-sword", "p-2", 1, "again"), "one review per player");
        assertFalse(reviews.addReview("i-sword", "p-4", 6, "too high"));
        // Rating 6 is refused and each player reviews once, so the average is (4 + 5) / 2 = 4.5.
        assertEquals(4.5, reviews.getAverageRating("i-sword"));

        assertTrue(marketplace.catalogManager().removeItem("i-sword"));
        // Removing the item from the catalog does not block refunding the remaining purchase,
        // which takes revenue from 2.5 down to 0.0.
        assertTrue(purchases.refund("p-2", "i-sword"));
        assertEquals(0.0, purchases.totalRevenue(), "the price paid comes back off");
    }
}
