package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TaxCalculator {
    private static final Logger log = LoggerFactory.getLogger(TaxCalculator.class);
    /**
     * Rates are fractions of the amount, keyed by uppercase region code; 0.20 means 20 percent.
     */
    private static final Map<String, Double> REGION_RATES = new ConcurrentHashMap<>();
    private final Set<String> exemptUsers = ConcurrentHashMap.newKeySet();

    static {
        REGION_RATES.put("US", 0.08);
        REGION_RATES.put("EU", 0.20);
        REGION_RATES.put("UK", 0.20);
        REGION_RATES.put("AU", 0.10);
        REGION_RATES.put("JP", 0.10);
        REGION_RATES.put("CA", 0.13);
    }

    /**
     * Calculates tax for the given amount and region.
     * Tax is computed from the flat region rate.
     *
     * @param amount   the pre-tax amount
     * @param region   the region code
     * @return a TaxRecord with computed tax values
     */
    public TaxRecord calculateTax(double amount, String region) {
        if (region == null) {
            log.warn("Cannot calculate tax with null region");
            // A null region gives a zero rate and zero tax, with "unknown" as the region; the
            // amount is passed through.
            return new TaxRecord(amount, 0.0, 0.0, "unknown");
        }
        double rate = getTaxRate(region);
        // Example: 50.0 in "eu" gets rate 0.20 and tax 10.0; the result is a double, so small
        // rounding can appear.
        double taxAmount = amount * rate;
        TaxRecord record = new TaxRecord(amount, rate, taxAmount, region);
        log.info("Calculated tax for amount {} region {}: tax={}", amount, region, taxAmount);
        return record;
    }

    /**
     * Retrieves the tax rate for a given region.
     *
     * @param region the region code
     * @return the tax rate, or 0.0 if region is not recognized
     */
    public double getTaxRate(String region) {
        if (region == null) {
            return 0.0;
        }
        // Input is uppercased, so "us" and "US" match; an unlisted region gets 0.0 rather than an
        // error.
        return REGION_RATES.getOrDefault(region.toUpperCase(), 0.0);
    }

    /**
     * Checks if a user is tax-exempt.
     *
     * @param userId the user ID
     * @return true if user is exempt
     */
    public boolean isTaxExempt(String userId) {
        if (userId == null) {
            return false;
        }
        return exemptUsers.contains(userId);
    }

    /**
     * Sets or removes tax-exempt status for a user.
     *
     * @param userId the user ID
     * @param exempt whether the user is exempt
     */
    public void setTaxExempt(String userId, boolean exempt) {
        if (userId == null) {
            return;
        }
        if (exempt) {
            exemptUsers.add(userId);
        } else {
            exemptUsers.remove(userId);
        }
    }
}
