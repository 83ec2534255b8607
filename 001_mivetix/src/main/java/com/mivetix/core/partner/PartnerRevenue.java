/*
 * Value holding a partner's revenue, pending and paid amounts, and currency.
 */
package com.mivetix.core.partner;

public record PartnerRevenue(String partnerId, double totalRevenue, double pendingPayout, double paidOut,
                             String currency) {}
