/*
 * Creates donation records with a random UUID id, status "completed" and recurring set to false,
 * and indexes each one by id, by donor and by recipient. A running total of every amount created
 * is kept alongside. The donor and recipient lists hold ids only, so lookups resolve them against
 * the main map.
 */
package com.mivetix.core.donations;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class DonationService {
    private static final Logger log = LoggerFactory.getLogger(DonationService.class);

    private final Map<String, DonationRecord> donations = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userDonations = new ConcurrentHashMap<>();
    private final Map<String, List<String>> recipientDonations = new ConcurrentHashMap<>();
    /**
     * updateAndGet re-runs the addition if another thread changed the total in between, so no
     * concurrent amount is lost.
     */
    private final AtomicReference<Double> totalDonated = new AtomicReference<>(0.0);

    public DonationRecord createDonation(String donorId, String recipientId, double amount, String currency) {
        String donationId = UUID.randomUUID().toString();
        DonationRecord record = new DonationRecord(
                donationId, donorId, recipientId, amount, currency,
                false, Instant.now(), "completed"
        );
        donations.put(donationId, record);
        userDonations.computeIfAbsent(donorId, k -> new CopyOnWriteArrayList<>()).add(donationId);
        recipientDonations.computeIfAbsent(recipientId, k -> new CopyOnWriteArrayList<>()).add(donationId);
        totalDonated.updateAndGet(v -> v + amount);
        log.info("Donation {} created: {} -> {} amount {}", donationId, donorId, recipientId, amount);
        return record;
    }

    public DonationRecord getDonation(String donationId) {
        return donations.get(donationId);
    }

    public List<DonationRecord> getUserDonations(String donorId) {
        // Ids resolve to records in creation order; a donor with no donations gets an empty,
        // unmodifiable list.
        return userDonations.getOrDefault(donorId, List.of()).stream()
                .map(donations::get)
                .toList();
    }

    public List<DonationRecord> getRecipientDonations(String recipientId) {
        // Same lookup as getUserDonations, keyed by recipient instead of donor.
        return recipientDonations.getOrDefault(recipientId, List.of()).stream()
                .map(donations::get)
                .toList();
    }

    public double getTotalDonated() {
        return totalDonated.get();
    }
}
