package com.mivetix.core.creatorportal;

/**
 * A creator's revenue over all their projects: the total, the mean sale and the best earning
 * project's share of it.
 */
public record RevenueSummary(String creatorId, double totalRevenue, double averageSale,
                             double topProjectRevenue, String currency) {}
