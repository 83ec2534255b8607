/*
 * Checks the advertising console end to end. The bootstrapped test creates a draft campaign,
 * attaches a creative, a JSON targeting rule and a time window, and publishes it. It then checks
 * targeting matches, schedule bounds, per-campaign analytics and the aggregate report. The second
 * test checks two edge rules of the schedule and targeting services on their own.
 */
package com.mivetix.core.advertising;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AdvertisingTest {

    @TempDir
    Path configDir;

    @Test
    void aCampaignGetsCreativesTargetingAScheduleAnalyticsAndAReport() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            AdvertisingConsoleManager console = core.services().require(AdvertisingConsoleManager.class);
            // A campaign with a null id and status is accepted; the console assigns the id and the
            // draft status read back below, and a lowercase search for spring finds it by name.
            assertTrue(console.createCampaign(new AdCampaign(null, "Spring capes", 500, 0, null, null, null, 0)));
            AdCampaign draft = console.getCampaignService().search("spring").get(0);
            assertEquals("draft", draft.status());

            assertEquals(2048, console.uploadCreative(draft.id(), "banner.png", new byte[2048]).sizeBytes());

            Instant now = Instant.now();
            String scheduleId = console.getSchedulingService().schedule(now.minusSeconds(60), now.plusSeconds(3600));
            // Update replaces the whole record: the value 40, the EU targeting JSON and the
            // schedule id are set, while name, budget, status and creation time are carried over
            // from the draft.
            console.getCampaignService().update(draft.id(), new AdCampaign(draft.id(), draft.name(), draft.budget(),
                    40, draft.status(), "{\"region\":\"EU\"}", scheduleId, draft.createdAt()));
            assertTrue(console.publishCampaign(draft.id()));
            AdCampaign live = console.getCampaign(draft.id());
            assertEquals("active", live.status());
            assertTrue(console.getTargetingEngine().matches(live.targetingJson(), Map.of("region", "EU")));
            assertFalse(console.getTargetingEngine().matches(live.targetingJson(), Map.of("region", "US")));
            // The window opens 60 seconds before now and closes 3600 after, so now falls inside it
            // and now plus 7200 falls past its end.
            assertTrue(console.getSchedulingService().isRunning(live.scheduleId(), now));
            assertFalse(console.getSchedulingService().isRunning(live.scheduleId(), now.plusSeconds(7200)));

            // The draft and a second id each get eight impressions, but the draft gets two clicks
            // and the other id one, so the draft's figures prove counting is per campaign.
            for (int i = 0; i < 8; i++) {
                console.getDiagnostics().recordImpression(draft.id());
                console.getDiagnostics().recordImpression("another campaign");
            }
            console.getDiagnostics().recordClick(draft.id());
            console.getDiagnostics().recordClick(draft.id());
            console.getDiagnostics().recordClick("another campaign");
            CampaignAnalytics analytics = console.getAnalytics(draft.id());
            // Worked numbers: 2 clicks over 8 impressions give 0.25, and the 40 set in the update
            // over 2 clicks gives 20.0 per click.
            assertEquals(0.25, analytics.clickThroughRate(), 1e-9);
            assertEquals(20.0, analytics.costPerClick(), 1e-9);
            AdvertisingReport report = console.getDiagnostics().generateReport();
            // Only one campaign exists in the console, yet all 16 impressions are counted,
            // including those recorded for an id with no campaign.
            assertEquals(1, report.totalCampaigns());
            assertEquals(16, report.totalImpressions());

            // An unknown campaign id raises an error rather than giving empty analytics.
            assertThrows(IllegalArgumentException.class, () -> console.getAnalytics("missing"));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aScheduleMustEndAfterItStartsAndEmptyTargetingMatchesEveryone() {
        Instant now = Instant.now();
        // Equal start and end are rejected, so the end must be strictly after the start.
        assertThrows(IllegalArgumentException.class, () -> new SchedulingService().schedule(now, now));
        // An empty targeting string matches even an empty attribute map.
        assertTrue(new TargetingEngine().matches("", Map.of()));
    }
}
