/*
 * The outcome of applying a code: the discount amount, the final amount and a message.
 */
package com.mivetix.core.merchstore;

public record DiscountResult(boolean success, String code, double discount, double finalAmount, String message) {}
