package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CouponStore {
    private static final Logger log = LoggerFactory.getLogger(CouponStore.class);
    private final Map<String, Coupon> coupons = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userApplied = new ConcurrentHashMap<>();

    public Coupon createCoupon(String code, String type, double value, int maxUses) {
        if (code == null || type == null) {
            log.warn("Cannot create coupon with null arguments");
            return null;
        }
        Coupon coupon = new Coupon(code, type, value, maxUses, 0);
        coupons.put(code, coupon);
        log.info("Created coupon {} type {} value {}", code, type, value);
        return coupon;
    }

    public boolean validateCoupon(String code) {
        if (code == null) return false;
        Coupon coupon = coupons.get(code);
        if (coupon == null) return false;
        return coupon.currentUses() < coupon.maxUses();
    }

    public CouponResult applyCoupon(String code, String userId) {
        if (code == null || userId == null) {
            return new CouponResult(false, 0, "invalid arguments");
        }
        Coupon coupon = coupons.get(code);
        if (coupon == null) {
            return new CouponResult(false, 0, "coupon not found");
        }
        if (coupon.currentUses() >= coupon.maxUses()) {
            return new CouponResult(false, 0, "coupon max uses reached");
        }
        // Increment uses
        int newUses = coupon.currentUses() + 1;
        Coupon updated = new Coupon(coupon.code(), coupon.type(), coupon.value(), coupon.maxUses(), newUses);
        coupons.put(code, updated);
        userApplied.computeIfAbsent(userId, k -> new ArrayList<>()).add(code);
        double discount = "percentage".equals(coupon.type()) ? coupon.value() : coupon.value();
        log.info("Coupon {} applied to user {}", code, userId);
        return new CouponResult(true, discount, "coupon applied");
    }

    public Coupon getCoupon(String code) {
        if (code == null) return null;
        return coupons.get(code);
    }

    public int usageCount(String code) {
        if (code == null) return 0;
        Coupon coupon = coupons.get(code);
        if (coupon == null) return 0;
        return coupon.currentUses();
    }
}
