/*
 * Website dashboard data for one user: products, subscriptions, order ids and device count.
 */
package com.mivetix.core.website;

import java.util.List;

public record DashboardData(String userId, List<String> products, List<String> subscriptions,
                            List<String> orderIds, int deviceCount) {}
