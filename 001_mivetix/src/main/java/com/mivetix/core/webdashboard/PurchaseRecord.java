/*
 * One purchase: which asset was bought and when it was bought.
 */
package com.mivetix.core.webdashboard;

public record PurchaseRecord(String assetId, long purchasedAt) {}
