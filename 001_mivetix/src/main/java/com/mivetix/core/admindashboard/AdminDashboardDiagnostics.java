package com.mivetix.core.admindashboard;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the admin actions taken on the dashboard, per kind of action.
 */
public class AdminDashboardDiagnostics {
    private final ConcurrentHashMap<String, AtomicLong> actions = new ConcurrentHashMap<>();

    public void recordAction(String action) {
        actions.computeIfAbsent(action, k -> new AtomicLong()).incrementAndGet();
    }
}
