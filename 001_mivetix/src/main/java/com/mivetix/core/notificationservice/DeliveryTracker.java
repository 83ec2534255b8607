/*
 * Records a receipt per delivery attempt under its notification id, and keeps running totals and a
 * list of ids whose attempt failed. getDeliveryStats derives the failure count and success rate
 * from the two counters. Receipts go into a CopyOnWriteArrayList per id, and the failed-id list is
 * guarded by synchronizing on itself.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DeliveryTracker {
    private static final Logger log = LoggerFactory.getLogger(DeliveryTracker.class);

    private final Map<String, List<DeliveryReceipt>> receipts = new ConcurrentHashMap<>();
    private final List<String> failedDeliveries = new ArrayList<>();
    private final AtomicLong totalDeliveries = new AtomicLong();
    private final AtomicLong successfulDeliveries = new AtomicLong();

    public void recordDelivery(String notificationId, String channel, boolean success, String error) {
        if (notificationId == null || channel == null) {
            log.warn("Cannot record delivery with null arguments");
            return;
        }
        long now = Instant.now().toEpochMilli();
        // A missing error is stored as an empty string, so receipts never hold null.
        String errorStr = error == null ? "" : error;
        DeliveryReceipt receipt = new DeliveryReceipt(notificationId, channel, success, errorStr, now);
        // computeIfAbsent is atomic, so concurrent first records for one id share a single list.
        receipts.computeIfAbsent(notificationId, k -> new CopyOnWriteArrayList<>()).add(receipt);
        // The two counters are updated separately, and getDeliveryStats reads them one after the
        // other.
        totalDeliveries.incrementAndGet();
        if (success) {
            successfulDeliveries.incrementAndGet();
        } else {
            synchronized (failedDeliveries) {
                // Appended once per failed attempt, so an id that fails twice appears twice.
                failedDeliveries.add(notificationId);
            }
        }
        log.info("Recorded delivery for {} channel {} success={}", notificationId, channel, success);
    }

    public List<DeliveryReceipt> getDeliveryStatus(String notificationId) {
        if (notificationId == null) return List.of();
        List<DeliveryReceipt> status = receipts.get(notificationId);
        if (status == null) return List.of();
        return List.copyOf(status);
    }

    public DeliveryStats getDeliveryStats() {
        long total = totalDeliveries.get();
        long successful = successfulDeliveries.get();
        // For example, total 8 and successful 6 give failed 2 and a rate of 0.75. With no
        // deliveries the rate is 0.0, which avoids dividing by zero.
        long failed = total - successful;
        double rate = total > 0 ? (double) successful / total : 0.0;
        return new DeliveryStats(total, successful, failed, rate);
    }

    public List<String> getFailedDeliveries() {
        synchronized (failedDeliveries) {
            return List.copyOf(failedDeliveries);
        }
    }
}
