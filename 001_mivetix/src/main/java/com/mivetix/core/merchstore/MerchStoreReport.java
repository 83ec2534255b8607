/*
 * Store counts of orders, product views, returns and errors, with the generation time as text.
 */
package com.mivetix.core.merchstore;

public record MerchStoreReport(int totalOrders, int totalProductViews, int totalReturns, int errorCount,
                               String generatedAt) {}
