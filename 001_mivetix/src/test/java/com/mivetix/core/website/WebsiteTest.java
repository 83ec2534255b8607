package com.mivetix.core.website;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WebsiteTest {

    @TempDir
    Path configDir;

    @Test
    void thePagesAreServedAndTheirViewsCounted() {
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
            website.recordPageView("/download", "s1");
            assertEquals(2, website.getPageAnalytics("/home").views());
            assertEquals(1, website.getPageAnalytics("/download").views());
            assertEquals(0, website.getPageAnalytics("/Home").views());
        } finally {
            core.shutdown();
        }
    }
}
