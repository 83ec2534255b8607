/*
 * Tests the merch store. A bootstrapped MerchStoreManager builds a per-user cart from catalog
 * products and turns it into an order at checkout. A stand-alone InventoryService reserves against
 * a stock level set on it.
 */
package com.mivetix.core.merchstore;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MerchStoreTest {

    @TempDir
    Path configDir;

    @Test
    void aCartBecomesAnOrderWithItsTotal() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            MerchStoreManager store = core.services().require(MerchStoreManager.class);
            String hoodie = store.getCatalogService().addProduct("Hoodie", "Warm", 40, "apparel", 10).productId();
            String mug = store.getCatalogService().addProduct("Mug", "Big", 12.5, "home", 5).productId();

            store.addToCart("fan", hoodie, 2);
            store.addToCart("fan", mug, 1);
            store.addToCart("fan", hoodie, 1);
            // Adding the hoodie twice merges into one line, while a zero quantity and an unknown
            // product id are both ignored, so the cart keeps two lines.
            store.addToCart("fan", mug, 0);
            store.addToCart("fan", "missing", 1);
            assertEquals(2, store.getCart("fan").items().size());

            Order order = store.checkout("fan", "card");
            // Three hoodies at 40 plus one mug at 12.5 give 120 + 12.5 = 132.5, compared with a
            // 1e-9 tolerance for doubles.
            assertEquals(132.5, order.total(), 1e-9);
            assertEquals("created", store.getOrder(order.orderId()).status());
            // A second checkout for the same user gives null once the first has succeeded.
            assertNull(store.checkout("fan", "card"));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void stockThatIsSetCanBeReservedAndRunsLow() {
        InventoryService inventory = new InventoryService();
        inventory.setStockLevel("mug", 3);
        assertTrue(inventory.reserveStock("mug", 2));
        // After reserving 2 of 3, only 1 is left, so a second reservation of 2 fails and the
        // product is then listed as low on stock.
        assertFalse(inventory.reserveStock("mug", 2));
        assertEquals(List.of("mug"), inventory.getLowStockProducts());
    }
}
