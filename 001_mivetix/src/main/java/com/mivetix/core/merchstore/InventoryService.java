/*
 * Tracks per-product stock counts, reservations held against them and low-stock thresholds, each
 * in its own map keyed by product id. The amount available is stock minus reserved. Reserving adds
 * to the reserved count, releasing lowers it but not below zero, and stock itself changes only
 * through setStockLevel.
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class InventoryService {

    private static final Logger log = LoggerFactory.getLogger(InventoryService.class);

    private final Map<String, Integer> stockLevels = new ConcurrentHashMap<>();
    private final Map<String, Integer> lowStockThresholds = new ConcurrentHashMap<>();
    private final Map<String, Integer> reservedStock = new ConcurrentHashMap<>();

    /**
     * Example: stock 10 with 7 reserved leaves 3 available, so a request for 3 succeeds and one
     * for 4 returns false. An unknown product counts as 0 stock, so any positive quantity is
     * refused.
     */
    public boolean reserveStock(String productId, int quantity) {
        int available = stockLevels.getOrDefault(productId, 0) - reservedStock.getOrDefault(productId, 0);
        if (available >= quantity) {
            reservedStock.merge(productId, quantity, Integer::sum);
            log.debug("Reserved {} units of {}", quantity, productId);
            return true;
        }
        return false;
    }

    public void releaseStock(String productId, int quantity) {
        // Only products that already have a reservation are touched, and the result stops at 0:
        // releasing 5 from 3 leaves 0.
        reservedStock.computeIfPresent(productId, (k, v) -> Math.max(0, v - quantity));
        log.debug("Released {} units of {}", quantity, productId);
    }

    public void setStockLevel(String productId, int quantity) {
        stockLevels.put(productId, quantity);
    }

    public int getStockLevel(String productId) {
        return stockLevels.getOrDefault(productId, 0);
    }

    public void setLowStockThreshold(String productId, int threshold) {
        lowStockThresholds.put(productId, threshold);
    }

    /**
     * Products with no threshold use 10, and the test is inclusive, so a stock of exactly 10 is
     * reported as low. A product with a threshold but no stock level is never listed, because the
     * stream runs over stockLevels.
     */
    public List<String> getLowStockProducts() {
        return stockLevels.entrySet().stream()
                .filter(e -> e.getValue() <= lowStockThresholds.getOrDefault(e.getKey(), 10))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public Map<String, Integer> getAllStockLevels() {
        // Returns an unmodifiable snapshot; later stock changes do not show up in it.
        return Map.copyOf(stockLevels);
    }
}
