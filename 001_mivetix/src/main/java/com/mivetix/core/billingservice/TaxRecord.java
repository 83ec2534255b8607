/*
 * Tax on an amount: the rate, the resulting tax and the region.
 */
package com.mivetix.core.billingservice;

public record TaxRecord(double amount, double rate, double taxAmount, String region) {}
