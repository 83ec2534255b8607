/*
 * Keeps coupon codes in memory, using the Promotion and PromoResult records from PromotionManager.
 * Uses are counted inside each record rather than in a separate counter. applyCoupon checks the
 * limit, stores a copy of the record with currentUses plus one, and notes the code against the
 * user. validateCoupon and usageCount both read that same currentUses field.
 */
package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.billing.PromotionManager.PromoResult;
import com.mivetix.core.billing.PromotionManager.Promotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CouponStore {
    private static final Logger log = LoggerFactory.getLogger(CouponStore.class);
    private final Map<String, Promotion> coupons = new ConcurrentHashMap<>();
    /**
     * Maps each user id to the codes that user applied, in order; applying one code twice lists it
     * twice.
     */
    private final Map<String, List<String>> userApplied = new ConcurrentHashMap<>();

    public Promotion createCoupon(String code, String type, double value, int maxUses) {
        if (code == null || type == null) {
            log.warn("Cannot create coupon with null arguments");
            return null;
        }
        Promotion coupon = new Promotion(code, type, value, maxUses, 0);
        // An existing code is replaced, which resets its use count to 0.
        coupons.put(code, coupon);
        log.info("Created coupon {} type {} value {}", code, type, value);
        return coupon;
    }

    public boolean validateCoupon(String code) {
        if (code == null) return false;
        Promotion coupon = coupons.get(code);
        if (coupon == null) return false;
        // For example, maxUses 2 validates at 0 and 1 uses and fails at 2; maxUses of 0 or below
        // never validates.
        return coupon.currentUses() < coupon.maxUses();
    }

    public PromoResult applyCoupon(String code, String userId) {
        if (code == null || userId == null) {
            return new PromoResult(false, 0, "invalid arguments");
        }
        Promotion coupon = coupons.get(code);
        if (coupon == null) {
            return new PromoResult(false, 0, "coupon not found");
        }
        if (coupon.currentUses() >= coupon.maxUses()) {
            return new PromoResult(false, 0, "coupon max uses reached");
        }
        // Increment uses
        int newUses = coupon.currentUses() + 1;
        // The record is immutable, so the new count is stored through a replacement record.
        Promotion updated = new Promotion(coupon.code(), coupon.type(), coupon.value(), coupon.maxUses(), newUses);
        coupons.put(code, updated);
        userApplied.computeIfAbsent(userId, k -> new ArrayList<>()).add(code);
        // Both branches return coupon.value(), so the discount is the raw value for every type,
        // including types other than "percentage".
        double discount = "percentage".equals(coupon.type()) ? coupon.value() : coupon.value();
        log.info("Coupon {} applied to user {}", code, userId);
        return new PromoResult(true, discount, "coupon applied");
    }

    public Promotion getCoupon(String code) {
        if (code == null) return null;
        return coupons.get(code);
    }

    public int usageCount(String code) {
        if (code == null) return 0;
        Promotion coupon = coupons.get(code);
        if (coupon == null) return 0;
        return coupon.currentUses();
    }
}
