/*
 * Builds one instance of each creator subsystem when constructed and hands out those same
 * instances through its accessors for the life of the manager. Nothing here passes data between
 * the subsystems, so callers coordinate revenue, payouts and licenses themselves.
 */
package com.mivetix.core.creator;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Central creator economy manager — aggregates all creator subsystems.
 */
public class CreatorEconomyManager {

    private static final Logger log = LoggerFactory.getLogger(CreatorEconomyManager.class);

    private final CreatorProfileManager profileManager;
    private final RevenueManager revenueManager;
    private final PayoutManager payoutManager;
    private final AnalyticsManager analyticsManager;
    private final LicenseManager licenseManager;
    private final CreatorDiagnostics diagnostics;

    /**
     * Subsystems cannot be passed in, so every CreatorEconomyManager has its own separate stores
     * for revenue, payouts and licenses.
     */
    public CreatorEconomyManager() {
        this.profileManager = new CreatorProfileManager();
        this.revenueManager = new RevenueManager();
        this.payoutManager = new PayoutManager();
        this.analyticsManager = new AnalyticsManager();
        this.licenseManager = new LicenseManager();
        this.diagnostics = new CreatorDiagnostics();
        log.info("CreatorEconomyManager initialized");
    }

    public CreatorProfileManager profileManager() { return profileManager; }
    public RevenueManager revenueManager() { return revenueManager; }
    public PayoutManager payoutManager() { return payoutManager; }
    public AnalyticsManager analyticsManager() { return analyticsManager; }
    public LicenseManager licenseManager() { return licenseManager; }
    public CreatorDiagnostics diagnostics() { return diagnostics; }
}
