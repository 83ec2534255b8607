package com.mivetix.core.website;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class WebsiteManager {
    private static final Logger log = LoggerFactory.getLogger(WebsiteManager.class);
    private final PageManager pageManager;
    private final DownloadCenter downloadCenter;
    private final StatusPage statusPage;
    private final WebsiteDiagnostics diagnostics;

    public WebsiteManager(PageManager pageManager, DownloadCenter downloadCenter,
                          StatusPage statusPage, WebsiteDiagnostics diagnostics) {
        this.pageManager = pageManager;
        this.downloadCenter = downloadCenter;
        this.statusPage = statusPage;
        this.diagnostics = diagnostics;
    }

    public LandingPageData getLandingPage() {
        return new LandingPageData("Hero Client", "The ultimate gaming client",
                List.of("Mod Support", "Performance Boost", "Custom Skins", "Shader Support"),
                List.of("Windows", "macOS", "Linux"), "https://client-site.example/download");
    }

    /**
     * Everything except userId is fixed, and userId is passed through unchecked.
     */
    public DashboardData getDashboard(String userId) {
        return new DashboardData(userId, List.of("Hero Client", "Hero SDK"),
                List.of("Hero Client Premium"), List.of("HC-2024-001"), 2);
    }

    public DownloadCenterData getDownloadCenter() {
        return new DownloadCenterData(downloadCenter.getDownloads().isEmpty() ? "1.0.0" : "1.0.0",
                downloadCenter.getDownloads(), "https://client-site.example/release-notes");
    }

    /**
     * Status, components and incidents come from three separate calls, so they are not one
     * consistent snapshot.
     */
    public StatusPageData getStatusPage() {
        return new StatusPageData(statusPage.getOverallStatus(),
                statusPage.getAllComponents(), statusPage.getIncidentHistory(10));
    }

    /**
     * The session id only reaches the debug log. Counts are kept per page, not per session.
     */
    public void recordPageView(String page, String sessionId) {
        diagnostics.recordPageView(page);
        log.debug("Page view recorded: {} (session: {})", page, sessionId);
    }

    /**
     * Looks up the exact page key, so a page never recorded gives 0. The same count fills the
     * first two fields, and the last two are fixed constants.
     */
    public PageAnalytics getPageAnalytics(String page) {
        Map<String, Long> viewsByPage = diagnostics.pageViewsByPage();
        long views = viewsByPage.getOrDefault(page, 0L);
        return new PageAnalytics(views, views, 45.0, 0.35);
    }
}
