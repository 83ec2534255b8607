package com.mivetix.core.website;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class WebsiteManager {
    private static final Logger log = LoggerFactory.getLogger(WebsiteManager.class);
    private final PageManager pageManager;
    private final DownloadCenter downloadCenter;
    private final StatusPage statusPage;
    private final WebsiteDiagnostics diagnostics;
    private final List<PageView> views = new CopyOnWriteArrayList<>();

    private record PageView(String page, String sessionId, long at) {}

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
        return new DownloadCenterData("1.0.0",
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
     * Counts the view per page in the diagnostics and keeps it, with its session and time, for the
     * page analytics.
     */
    public void recordPageView(String page, String sessionId) {
        diagnostics.recordPageView(page);
        views.add(new PageView(page, sessionId, System.currentTimeMillis()));
        log.debug("Page view recorded: {} (session: {})", page, sessionId);
    }

    /**
     * Looks up the exact page key, so a page never recorded gives 0. Visitors are the sessions that
     * viewed the page; the time on it runs from a view to the same session's next view (a last
     * view is left out); the bounce rate is the share of the sessions entering on the page that
     * viewed nothing else.
     */
    public PageAnalytics getPageAnalytics(String page) {
        Map<String, Long> viewsByPage = diagnostics.pageViewsByPage();
        long count = viewsByPage.getOrDefault(page, 0L);
        Map<String, List<PageView>> sessions = views.stream().collect(
                Collectors.groupingBy(v -> String.valueOf(v.sessionId()), LinkedHashMap::new, Collectors.toList()));
        long visitors = 0, entries = 0, bounces = 0, timed = 0, totalMs = 0;
        for (List<PageView> session : sessions.values()) {
            if (session.stream().anyMatch(v -> v.page().equals(page))) visitors++;
            if (session.get(0).page().equals(page)) {
                entries++;
                if (session.size() == 1) bounces++;
            }
            for (int i = 0; i + 1 < session.size(); i++) {
                if (session.get(i).page().equals(page)) {
                    timed++;
                    totalMs += session.get(i + 1).at() - session.get(i).at();
                }
            }
        }
        return new PageAnalytics(count, visitors, timed == 0 ? 0.0 : totalMs / 1000.0 / timed,
                entries == 0 ? 0.0 : (double) bounces / entries);
    }
}
