/*
 * Checks the static pages the website manager builds, then the per-path page-view analytics. Views
 * are recorded per path and session. Each view is timed until that session's next view, and a
 * session with only one view counts as a bounce.
 */
package com.mivetix.core.website;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WebsiteTest {

    @TempDir
    Path configDir;

    @Test
    void thePagesAreServedAndTheirViewsCounted() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            WebsiteManager website = core.services().require(WebsiteManager.class);
            assertEquals(3, website.getLandingPage().platforms().size());
            assertEquals("joe", website.getDashboard("joe").userId());
            assertEquals("1.0.0", website.getDownloadCenter().latestVersion());
            assertEquals("operational", website.getStatusPage().overallStatus());

            website.recordPageView("/home", "s1");
            website.recordPageView("/home", "s2");
            // The pause gives s1's time on /home a measurable length before it moves on.
            Thread.sleep(20);
            website.recordPageView("/download", "s1");
            PageAnalytics home = website.getPageAnalytics("/home");
            // /home has two views from two sessions; s2 never viewed again, so one of two is a
            // bounce, giving 0.5.
            assertEquals(List.of(2L, 2L, 0.5), List.of(home.views(), home.uniqueVisitors(), home.bounceRate()));
            // s1's time on /home runs from that view to its /download view, which is at least the
            // 20 ms pause.
            assertTrue(home.avgSecondsOnPage() >= 0.02, "s1 stayed until its next view");
            // s1's /download view is not a bounce because s1 viewed another page, and no later
            // view ends it, so no time is counted.
            assertEquals(new PageAnalytics(1, 1, 0.0, 0.0), website.getPageAnalytics("/download"));
            // Paths are compared by case, so "/Home" has no views.
            assertEquals(0, website.getPageAnalytics("/Home").views());
        } finally {
            core.shutdown();
        }
    }
}
