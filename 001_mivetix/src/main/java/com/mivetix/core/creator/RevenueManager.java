/*
 * Records sales in memory in two maps that recordSale fills together: per-creator lists of sale
 * records holding amounts and times, and per-product sale counts. Revenue figures are recomputed
 * by summing the stored amounts on each call, so their cost grows with the number of sales held.
 */
package com.mivetix.core.creator;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class RevenueManager {

    private static final Logger log = LoggerFactory.getLogger(RevenueManager.class);

    private record SaleRecord(String productId, double amount, long timestamp) {}

    /**
     * CopyOnWriteArrayList lets the readers stream a creator's list while recordSale appends to
     * it.
     */
    private final Map<String, List<SaleRecord>> creatorSales = new ConcurrentHashMap<>();
    /**
     * Counts sales, not money: three recordSale calls for one product give 3 whatever the amounts.
     */
    private final Map<String, Long> productSales = new ConcurrentHashMap<>();

    public void recordSale(String creatorId, String productId, double amount) {
        creatorSales.computeIfAbsent(creatorId, k -> new CopyOnWriteArrayList<>())
                .add(new SaleRecord(productId, amount, System.currentTimeMillis()));
        productSales.merge(productId, 1L, Long::sum);
        log.info("Sale recorded: creator={} product={} amount={}", creatorId, productId, amount);
    }

    public double getRevenue(String creatorId) {
        List<SaleRecord> sales = creatorSales.get(creatorId);
        // A creator with no recorded sales yields 0.0.
        return sales != null ? sales.stream().mapToDouble(SaleRecord::amount).sum() : 0.0;
    }

    public double totalPlatformRevenue() {
        return creatorSales.values().stream()
                .flatMap(Collection::stream)
                .mapToDouble(SaleRecord::amount)
                .sum();
    }

    public long getSalesByProduct(String productId) {
        return productSales.getOrDefault(productId, 0L);
    }

    /**
     * Sorts creators by total revenue, highest first, re-summing both lists on every comparison; a
     * limit above the creator count returns all of them, and a negative limit makes Stream.limit
     * throw IllegalArgumentException.
     */
    public List<String> topCreators(int limit) {
        return creatorSales.entrySet().stream()
                .sorted((a, b) -> Double.compare(
                        b.getValue().stream().mapToDouble(SaleRecord::amount).sum(),
                        a.getValue().stream().mapToDouble(SaleRecord::amount).sum()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public List<Double> revenueHistory(String creatorId, int days) {
        List<SaleRecord> sales = creatorSales.get(creatorId);
        if (sales == null) return List.of();
        // Looks back days × 86,400,000 ms from now; days=7 gives 604,800,000 ms. The long literal
        // keeps days of 25 or more from overflowing int.
        long cutoff = System.currentTimeMillis() - (days * 86_400_000L);
        // A negative days puts the cutoff in the future and returns an empty list; matching
        // amounts come back in the order they were recorded.
        return sales.stream()
                .filter(s -> s.timestamp() >= cutoff)
                .map(SaleRecord::amount)
                .collect(Collectors.toList());
    }
}
