package com.mivetix.modules.marketplace.purchase;

/**
 * Stand-in for the payment provider, which can't be had here: every charge answers unpaid, so a
 * checkout never completes. Only a test may replace it with one that pays.
 */
class PaymentStandIn {

    boolean charge(double amount) {
        return false;
    }
}
