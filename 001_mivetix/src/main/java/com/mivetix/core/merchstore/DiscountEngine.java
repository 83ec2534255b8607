/*
 * Keeps coupons in memory, checks whether a code is still usable, and computes a capped percentage
 * discount on an amount. Each coupon is stored under a random id, and a second map points each
 * code to that id, so every lookup goes code to id to coupon. Applying a coupon validates it
 * first. It then stores a rebuilt copy whose used count is one higher, because Coupon values are
 * replaced rather than changed in place.
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DiscountEngine {

    private static final Logger log = LoggerFactory.getLogger(DiscountEngine.class);

    /**
     * Keyed by generated coupon id; an entry is swapped for a new Coupon whenever its usage grows.
     */
    private final Map<String, Coupon> coupons = new ConcurrentHashMap<>();
    /**
     * If a second coupon is created with the same code, the code points to the newer id, and the
     * earlier coupon stays in coupons under its own id.
     */
    private final Map<String, String> codeToId = new ConcurrentHashMap<>();

    /**
     * New coupons start active with a used count of zero.
     */
    public Coupon createCoupon(String code, double discountPercent, double maxDiscount, Instant expiresAt, int usageLimit) {
        String couponId = UUID.randomUUID().toString();
        Coupon coupon = new Coupon(couponId, code, discountPercent, maxDiscount, expiresAt, true, usageLimit, 0);
        coupons.put(couponId, coupon);
        codeToId.put(code, couponId);
        log.info("Coupon created: {} ({}%)", code, discountPercent);
        return coupon;
    }

    public boolean validateCoupon(String code) {
        String couponId = codeToId.get(code);
        if (couponId == null) return false;
        Coupon coupon = coupons.get(couponId);
        if (coupon == null) return false;
        if (!coupon.active()) return false;
        // A coupon expiring exactly now still passes; only an expiry strictly before the current
        // instant rejects it.
        if (coupon.expiresAt().isBefore(Instant.now())) return false;
        // With a limit of 3, used counts 0, 1 and 2 pass and 3 fails; a limit of 0 or below
        // rejects the coupon at once.
        if (coupon.usedCount() >= coupon.usageLimit()) return false;
        return true;
    }

    public synchronized DiscountResult applyCoupon(String code, double amount) {
        if (!validateCoupon(code)) {
            return new DiscountResult(false, code, 0.0, amount, "Invalid or expired coupon");
        }
        String couponId = codeToId.get(code);
        Coupon coupon = coupons.get(couponId);
        // Example: amount 200 at 15% gives a raw discount of 30; a maxDiscount of 25 cuts it to
        // 25, so the final amount is 175. Any discount larger than the amount makes the final
        // amount 0.
        double rawDiscount = amount * (coupon.discountPercent() / 100.0);
        double discount = Math.min(rawDiscount, coupon.maxDiscount());
        double finalAmount = Math.max(0, amount - discount);

        Coupon updated = new Coupon(
                coupon.couponId(), coupon.code(), coupon.discountPercent(), coupon.maxDiscount(),
                coupon.expiresAt(), coupon.active(), coupon.usageLimit(), coupon.usedCount() + 1
        );
        // Writing the copy back is what records the use; the next validateCoupon reads usedCount
        // from this map.
        coupons.put(couponId, updated);

        log.info("Coupon {} applied: discount {} final {}", code, discount, finalAmount);
        return new DiscountResult(true, code, discount, finalAmount, "Coupon applied successfully");
    }

    /**
     * Returns null for an unknown code.
     */
    public Coupon getCoupon(String code) {
        String couponId = codeToId.get(code);
        if (couponId == null) return null;
        return coupons.get(couponId);
    }
}
