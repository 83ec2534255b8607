/*
 * Computes affiliate commissions as a flat fraction of the sale amount and keeps the resulting
 * conversion records per affiliate in memory. Each affiliate uses its custom rate if one has been
 * set, otherwise the default; the manager calls recordConversion, which applies the rate and
 * stores a completed record.
 */
package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommissionEngine {

    private static final Logger log = LoggerFactory.getLogger(CommissionEngine.class);

    /**
     * Rate used for any affiliate with no custom entry; no method here changes it.
     */
    private double defaultRate = 0.10;
    private final Map<String, Double> customRates = new ConcurrentHashMap<>();
    private final Map<String, List<ConversionRecord>> affiliateConversions = new ConcurrentHashMap<>();

    /**
     * For example, a 200.0 sale gives 20.0 at the default rate, or 30.0 with a custom rate of
     * 0.15.
     */
    public double calculateCommission(double amount, String affiliateId) {
        double rate = customRates.getOrDefault(affiliateId, defaultRate);
        return amount * rate;
    }

    /**
     * The rate is stored as given, with no range check, and replaces any earlier one; it applies
     * only to conversions recorded afterwards, since stored records keep the commission computed
     * when they were made.
     */
    public void setCommissionRate(String affiliateId, double rate) {
        customRates.put(affiliateId, rate);
        log.info("Set commission rate for {} to {}", affiliateId, rate);
    }

    public double getCommissionRate(String affiliateId) {
        return customRates.getOrDefault(affiliateId, defaultRate);
    }

    /**
     * The commission rate is looked up with affiliateId, and the record is stored under it.
     */
    public ConversionRecord recordConversion(String affiliateId, String linkId, String userId, double amount) {
        String conversionId = UUID.randomUUID().toString();
        double commission = calculateCommission(amount, affiliateId);
        // Each record gets its own random id and is marked completed at once.
        ConversionRecord record = new ConversionRecord(conversionId, linkId, userId, amount, commission,
                Instant.now(), "completed");
        affiliateConversions.computeIfAbsent(affiliateId, k -> new CopyOnWriteArrayList<>()).add(record);
        log.info("Recorded conversion {} for link {} amount {} commission {}", conversionId, linkId, amount, commission);
        return record;
    }

    public List<ConversionRecord> getAffiliateConversions(String affiliateId) {
        return affiliateConversions.getOrDefault(affiliateId, List.of());
    }
}
