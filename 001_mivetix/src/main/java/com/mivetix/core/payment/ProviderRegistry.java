package com.mivetix.core.payment;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The payment providers a payment can be made with, by name.
 */
public class ProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(ProviderRegistry.class);

    /**
     * An outside service that takes a charge; charge returns true only once the amount is paid.
     */
    public interface PaymentProvider {
        String name();

        boolean enabled();

        boolean charge(String transactionId, double amount, String currency);
    }

    private final Map<String, PaymentProvider> providers = new ConcurrentHashMap<>();

    public ProviderRegistry(PaymentProvider... initial) {
        for (PaymentProvider provider : initial) {
            register(provider);
        }
    }

    public void register(PaymentProvider provider) {
        providers.put(provider.name(), provider);
        log.info("Payment provider registered: {}", provider.name());
    }

    public PaymentProvider get(String name) {
        return providers.get(name);
    }
}
