/*
 * Counters for publishes, purchases, reviews and errors.
 */
package com.mivetix.core.marketplaceservice;

public record MPServiceReport(long publishes, long purchases, long reviews, long errors) {}
