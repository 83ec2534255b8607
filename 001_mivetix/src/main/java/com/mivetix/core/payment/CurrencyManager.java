package com.mivetix.core.payment;

import java.util.Map;

/**
 * Converts amounts between currencies through their value in US dollars.
 */
public class CurrencyManager {

    /**
     * Value of one unit of each currency in US dollars, keyed by uppercase code.
     */
    private static final Map<String, Double> USD_VALUE = Map.of(
            "USD", 1.0, "EUR", 1.08, "GBP", 1.27, "JPY", 0.0067, "CAD", 0.74, "AUD", 0.66);

    public double convert(double amount, String from, String to) {
        return amount * usdValue(from) / usdValue(to);
    }

    private static double usdValue(String currency) {
        Double value = currency == null ? null : USD_VALUE.get(currency.toUpperCase());
        if (value == null) {
            throw new IllegalArgumentException("Unknown currency: " + currency);
        }
        return value;
    }
}
