/*
 * Assembles a per-user dashboard view by asking each sub-manager for its part, and routes UI
 * actions through a single entry point that counts them in the diagnostics. All nine managers come
 * in through the constructor and are handed out unchanged by the accessor methods, so the
 * dashboard and every other caller share the same instances and state. getDashboardData reads
 * devices, sync status, projects, unread count and subscription in turn and packs them into one
 * WebDashboardData. executeAction only checks the type, records it and echoes the parameters back.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Web Dashboard Manager.
 *
 * Manages: dashboard data, web actions, refresh, and references
 * to all sub-managers.
 */
public class DashboardManager {
    private static final Logger log = LoggerFactory.getLogger(DashboardManager.class);

    private final AccountManager accountManager;
    private final DeviceManager deviceManager;
    private final SyncManager syncManager;
    private final MarketplaceLibrary marketplaceLibrary;
    private final ProjectHub projectHub;
    private final NotificationCenter notificationCenter;
    private final SecurityManager securityManager;
    private final DiagnosticsViewer diagnosticsViewer;
    private final WebDiagnostics webDiagnostics;

    /**
     * References are stored exactly as given, with no null checks, so a null manager shows up only
     * when a method that uses it is called.
     */
    public DashboardManager(AccountManager accountManager,
                            DeviceManager deviceManager,
                            SyncManager syncManager,
                            MarketplaceLibrary marketplaceLibrary,
                            ProjectHub projectHub,
                            NotificationCenter notificationCenter,
                            SecurityManager securityManager,
                            DiagnosticsViewer diagnosticsViewer,
                            WebDiagnostics webDiagnostics) {
        this.accountManager = accountManager;
        this.deviceManager = deviceManager;
        this.syncManager = syncManager;
        this.marketplaceLibrary = marketplaceLibrary;
        this.projectHub = projectHub;
        this.notificationCenter = notificationCenter;
        this.securityManager = securityManager;
        this.diagnosticsViewer = diagnosticsViewer;
        this.webDiagnostics = webDiagnostics;
    }

    /**
     * Get the complete dashboard data for a user.
     */
    public WebDashboardData getDashboardData(String userId) {
        // Each sub-manager is read separately, so the assembled data is not one atomic snapshot
        // and can include updates that land between these calls.
        List<DeviceInfo> devices = deviceManager.getDevices(userId);
        SyncStatus sync = syncManager.getSyncStatus(userId);
        List<ProjectSummary> projects = projectHub.getProjects(userId);
        int unread = notificationCenter.unreadCount(userId);
        SubscriptionInfo subscription = accountManager.getSubscription(userId);

        return new WebDashboardData(userId, devices, sync, projects, unread, subscription);
    }

    /**
     * Execute a web action from the dashboard UI.
     */
    public ActionResult executeAction(String actionType, Map<String, String> params) {
        // A null type is rejected before the diagnostics counter is touched, so totalActions
        // counts only accepted actions; any non-null string is accepted without being matched
        // against a known set.
        if (actionType == null) return new ActionResult(false, "Invalid action type", Map.of());
        webDiagnostics.recordAction(actionType);

        log.info("Action executed: {}", actionType);
        // A null params map is replaced by an empty immutable map, so the result never carries
        // null parameters.
        return new ActionResult(true, "Action executed: " + actionType,
                params != null ? params : Map.of());
    }

    /**
     * Log a dashboard refresh.
     */
    public void refresh() {
        log.info("Dashboard refreshed");
    }

    // ── Getters for sub-managers ──────────────────────────────────
    public AccountManager accountManager() { return accountManager; }
    public DeviceManager deviceManager() { return deviceManager; }
    public SyncManager syncManager() { return syncManager; }
    public MarketplaceLibrary marketplaceLibrary() { return marketplaceLibrary; }
    public ProjectHub projectHub() { return projectHub; }
    public NotificationCenter notificationCenter() { return notificationCenter; }
    public SecurityManager securityManager() { return securityManager; }
    public DiagnosticsViewer diagnosticsViewer() { return diagnosticsViewer; }
    public WebDiagnostics webDiagnostics() { return webDiagnostics; }
}
