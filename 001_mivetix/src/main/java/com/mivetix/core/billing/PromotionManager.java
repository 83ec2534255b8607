/*
 * Keeps promotion codes in memory and grants discounts against a per-code use limit. createPromo
 * registers a code in both maps, validatePromo compares the live counter in usageCounts with
 * maxUses, and applyPromo validates, increments the counter and returns the discount. The
 * currentUses field of a stored Promotion stays 0, because counts live only in usageCounts;
 * getPromo does not show them, while usageCount reads them.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PromotionManager {
    public record Promotion(String code, String type, double value, int maxUses, int currentUses) {}
    public record PromoResult(boolean valid, double discount, String message) {}
    private static final Logger log = LoggerFactory.getLogger(PromotionManager.class);
    private final ConcurrentHashMap<String, Promotion> promotions = new ConcurrentHashMap<>();
    /**
     * Per-code use counters are kept apart from the immutable Promotion records, so recording a
     * use is one atomic increment rather than a record replacement.
     */
    private final ConcurrentHashMap<String, AtomicInteger> usageCounts = new ConcurrentHashMap<>();

    public Promotion createPromo(String code, String type, double value, int maxUses) {
        if (code == null || type == null) {
            log.warn("Cannot create promo with null fields");
            return null;
        }
        // A repeated code is refused with null rather than overwritten, so an existing promotion's
        // count is never reset.
        if (promotions.containsKey(code)) {
            log.warn("Promo code {} already exists", code);
            return null;
        }
        Promotion promo = new Promotion(code, type, value, maxUses, 0);
        promotions.put(code, promo);
        usageCounts.put(code, new AtomicInteger(0));
        log.debug("Created promo: {} (type={}, value={})", code, type, value);
        return promo;
    }

    public boolean validatePromo(String code) {
        if (code == null) return false;
        Promotion promo = promotions.get(code);
        if (promo == null) return false;
        AtomicInteger usage = usageCounts.get(code);
        // A missing counter counts as unused. For example, with maxUses 3, a counter at 2 still
        // validates and a counter at 3 fails; maxUses 0 never validates.
        int currentUses = usage != null ? usage.get() : 0;
        return currentUses < promo.maxUses();
    }

    public PromoResult applyPromo(String code, String userId) {
        if (code == null || userId == null) {
            return new PromoResult(false, 0, "Invalid code or user");
        }
        if (!validatePromo(code)) {
            return new PromoResult(false, 0, "Promo code invalid or exhausted");
        }
        Promotion promo = promotions.get(code);
        // computeIfAbsent recreates a counter at 0 if none exists, then increments it.
        usageCounts.computeIfAbsent(code, k -> new AtomicInteger()).incrementAndGet();
        // Both "percentage" and "fixed" return the raw value unchanged. Any other type is applied
        // with a discount of 0 but still uses up one count.
        double discount = switch (promo.type()) {
            case "percentage" -> promo.value();
            case "fixed" -> promo.value();
            default -> 0;
        };
        log.debug("Promo {} applied by user {} for {} discount", code, userId, discount);
        return new PromoResult(true, discount, "Promo applied");
    }

    public Promotion getPromo(String code) {
        if (code == null) return null;
        return promotions.get(code);
    }

    public int usageCount(String code) {
        if (code == null) return 0;
        AtomicInteger usage = usageCounts.get(code);
        return usage != null ? usage.get() : 0;
    }
}
