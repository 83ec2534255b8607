/*
 * Gathers the admin dashboard's views from four modules it is given at construction and turns
 * their live data into summary records on each call. It also keeps two pieces of its own state:
 * feature flags and an audit log that only grows. Each read, such as getOverview, queries the
 * modules again every time, so no result is cached. The two write actions, setting a flag and
 * broadcasting a notification, each append an audit record attributed to "system", count the
 * action in the diagnostics and log it.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.supportcenter.SupportCenterManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdminDashboardManager {

    private static final Logger log = LoggerFactory.getLogger(AdminDashboardManager.class);

    private final UserManagementModule userManagement;
    private final MarketplaceOversightModule marketplaceOversight;
    private final BillingOverviewModule billingOverview;
    private final IncidentManagementModule incidentManagement;
    private final AdminDashboardDiagnostics diagnostics;
    /**
     * Maps a flag name to on or off; setting the same name again overwrites the old value.
     */
    private final Map<String, Boolean> featureFlags = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so getAuditViewer can copy it while writers append; entries are only added,
     * in call order.
     */
    private final List<AuditRecord> auditLog = new CopyOnWriteArrayList<>();

    public AdminDashboardManager(UserManagementModule userManagement, MarketplaceOversightModule marketplaceOversight,
                                 BillingOverviewModule billingOverview, IncidentManagementModule incidentManagement,
                                 AdminDashboardDiagnostics diagnostics) {
        this.userManagement = userManagement;
        this.marketplaceOversight = marketplaceOversight;
        this.billingOverview = billingOverview;
        this.incidentManagement = incidentManagement;
        this.diagnostics = diagnostics;
    }

    /**
     * These return the same module instances the views below read, so changes made through them
     * appear in the next view built here.
     */
    public UserManagementModule getUserManagementModule() { return userManagement; }
    public MarketplaceOversightModule getMarketplaceOversightModule() { return marketplaceOversight; }
    public BillingOverviewModule getBillingOverviewModule() { return billingOverview; }
    public IncidentManagementModule getIncidentManagementModule() { return incidentManagement; }

    /**
     * Each figure comes from a separate module call, so they are not taken at one instant. If no
     * SupportCenterManager is registered with the MiveTix services, openTickets is 0 instead of
     * the call failing.
     */
    public DashboardOverview getOverview() {
        int totalUsers = userManagement.getTotalCount();
        int activeIncidents = incidentManagement.getActiveIncidents().size();
        int pendingApprovals = marketplaceOversight.getPendingApprovals().size();
        // The open tickets are those the support center holds as OPEN.
        int openTickets = MiveTix.getInstance().services().get(SupportCenterManager.class)
                .map(support -> support.getTicketsByStatus("OPEN").size()).orElse(0);
        // today is the rolling last-24-hours sum from BillingOverviewModule, not revenue since
        // midnight.
        double revenueToday = billingOverview.getRevenueSummary().today();
        return new DashboardOverview(totalUsers, activeIncidents, pendingApprovals, openTickets, revenueToday, 99.9);
    }

    /**
     * The list and the three counts come from separate calls, so a user changed in between can
     * make them disagree. Users with any status other than ACTIVE or SUSPENDED count only in the
     * total.
     */
    public UserManagementView getUserManagement() {
        List<UserSummary> users = userManagement.getAllUsers();
        return new UserManagementView(users, userManagement.getTotalCount(),
                userManagement.getActiveCount(), userManagement.getSuspendedCount());
    }

    public MarketplaceOversight getMarketplaceOversight() {
        List<AssetSummary> pending = marketplaceOversight.getPendingApprovals();
        return new MarketplaceOversight(pending, marketplaceOversight.getTotalAssets(),
                marketplaceOversight.getReportedAssets());
    }

    public BillingOverview getBillingOverview() {
        double totalRevenue = billingOverview.getTotalRevenue();
        int pendingRefunds = billingOverview.getPendingRefundCount();
        int activeSubscriptions = billingOverview.getSubscriptionStats().active();
        return new BillingOverview(totalRevenue, 0.0, pendingRefunds, activeSubscriptions);
    }

    /**
     * The module returns resolvedToday as a long, and it is narrowed to int here.
     */
    public IncidentManagementModule.IncidentManagement getIncidentManagement() {
        List<IncidentManagementModule.Incident> active = incidentManagement.getActiveIncidents();
        return new IncidentManagementModule.IncidentManagement(active,
                incidentManagement.getTotalIncidents(), (int) incidentManagement.getResolvedToday());
    }

    /**
     * Returns a snapshot: records appended later do not show in it, and the caller cannot change
     * the log through it.
     */
    public List<AuditRecord> getAuditViewer() {
        return List.copyOf(auditLog);
    }

    /**
     * Immutable copy of the flags as they stand at the time of the call.
     */
    public Map<String, Boolean> getFeatureFlags() {
        return Map.copyOf(featureFlags);
    }

    /**
     * Example: setFeatureFlag("beta", true) stores beta=true and writes an audit record with the
     * details "feature_flag:beta=true".
     */
    public void setFeatureFlag(String flag, boolean enabled) {
        featureFlags.put(flag, enabled);
        auditLog.add(new AuditRecord(UUID.randomUUID().toString(), "system",
                "feature_flag:" + flag + "=" + enabled, System.currentTimeMillis()));
        diagnostics.recordAction("feature_flag_change");
        log.info("Feature flag {} set to {}", flag, enabled);
    }

    /**
     * Only records and logs the message. The details take the form notification:severity:message,
     * so severity WARN with message Maintenance gives "notification:WARN:Maintenance".
     */
    public void broadcastNotification(String message, String severity) {
        auditLog.add(new AuditRecord(UUID.randomUUID().toString(), "system",
                "notification:" + severity + ":" + message, System.currentTimeMillis()));
        diagnostics.recordAction("broadcast");
        log.info("Broadcast notification [{}]: {}", severity, message);
    }

    /**
     * One audit entry. id is a random UUID, user is "system" for every entry written in this
     * class, and timestamp is in epoch milliseconds.
     */
    public record AuditRecord(
        String id,
        String user,
        String details,
        long timestamp
    ) {}
}
