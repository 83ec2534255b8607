package com.mivetix.core.payment;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Stand-in for an outside payment provider, which is not rebuilt here. It takes every charge and
 * leaves it unpaid.
 */
public record StandInPaymentProvider(String name) implements ProviderRegistry.PaymentProvider {

    private static final Logger log = LoggerFactory.getLogger(StandInPaymentProvider.class);

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public boolean charge(String transactionId, double amount, String currency) {
        log.info("Stand-in provider {}: {} {} for {} left unpaid", name, amount, currency, transactionId);
        return false;
    }
}
