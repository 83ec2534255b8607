/*
 * Ties the companion services together: it is given the account, project sync, notification,
 * remote action, marketplace, offline cache, analytics and diagnostics objects and exposes each
 * one through an accessor. syncAll runs a project sync, passes its outcome to diagnostics and
 * keeps a timed summary. getDashboard later returns that summary together with the profile, the
 * project list and the unread count. Remote actions go through here so that diagnostics counts
 * them before RemoteActionManager runs them.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompanionManager {
    private static final Logger log = LoggerFactory.getLogger(CompanionManager.class);
    private final AccountController accountController;
    private final ProjectSyncManager projectSyncManager;
    private final NotificationManager notificationManager;
    private final RemoteActionManager remoteActionManager;
    private final MarketplaceClient marketplaceClient;
    private final OfflineCache offlineCache;
    private final AnalyticsBridge analyticsBridge;
    private final iOSDiagnostics diagnostics;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /** The summary of the last syncAll, shown on the dashboard; all zero before the first. */
    private volatile SyncSummary lastSync = new SyncSummary(0, 0, 0L);

    public CompanionManager(AccountController accountController, ProjectSyncManager projectSyncManager,
                            NotificationManager notificationManager, RemoteActionManager remoteActionManager,
                            MarketplaceClient marketplaceClient, OfflineCache offlineCache,
                            AnalyticsBridge analyticsBridge, iOSDiagnostics diagnostics) {
        this.accountController = accountController;
        this.projectSyncManager = projectSyncManager;
        this.notificationManager = notificationManager;
        this.remoteActionManager = remoteActionManager;
        this.marketplaceClient = marketplaceClient;
        this.offlineCache = offlineCache;
        this.analyticsBridge = analyticsBridge;
        this.diagnostics = diagnostics;
    }

    public boolean initialize() {
        initialized.set(true);
        log.info("iOS Companion initialized");
        return true;
    }

    /**
     * The duration is wall-clock milliseconds covering both the sync and the diagnostics call. For
     * example, a sync reporting 4 projects and 1 conflict that took 12 ms yields SyncSummary(4, 1,
     * 12).
     */
    public SyncSummary syncAll() {
        long start = System.currentTimeMillis();
        SyncResult result = projectSyncManager.syncProjects();
        diagnostics.recordSync(result.success());
        long duration = System.currentTimeMillis() - start;
        log.info("Sync all completed: {} projects synced", result.synced());
        // lastSync is replaced with a new record rather than changed, so a dashboard read on
        // another thread sees either the old summary or the new one whole.
        lastSync = new SyncSummary(result.synced(), result.conflicts(), duration);
        return lastSync;
    }

    public boolean executeRemoteAction(String actionId) {
        if (actionId == null) return false;
        // The count rises for every non-null id before the lookup. Ids unknown to
        // RemoteActionManager are therefore counted even though executeAction returns false for
        // them.
        diagnostics.recordRemoteAction();
        return remoteActionManager.executeAction(actionId);
    }

    /**
     * Each part is read separately from its own service. The profile is null before any login and
     * after logout.
     */
    public DashboardData getDashboard() {
        UserProfile profile = accountController.getProfile();
        List<CloudProject> projects = projectSyncManager.getProjects();
        int unread = notificationManager.unreadCount();
        return new DashboardData(profile, projects, unread, lastSync);
    }

    public void shutdown() {
        initialized.set(false);
        log.info("iOS Companion shut down");
    }

    public AccountController accountController() { return accountController; }
    public ProjectSyncManager projectSyncManager() { return projectSyncManager; }
    public NotificationManager notificationManager() { return notificationManager; }
    public RemoteActionManager remoteActionManager() { return remoteActionManager; }
    public MarketplaceClient marketplaceClient() { return marketplaceClient; }
    public OfflineCache offlineCache() { return offlineCache; }
    public AnalyticsBridge analyticsBridge() { return analyticsBridge; }
    public iOSDiagnostics diagnostics() { return diagnostics; }
}
