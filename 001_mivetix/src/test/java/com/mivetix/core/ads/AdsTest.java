/*
 * Exercises the ad pipeline from placement to reward. The first test boots the full core against a
 * temporary config directory and drives placement, campaign, segment targeting, frequency cap,
 * consent, delivery, click tracking and reward claims through the AdsManager service. The managers
 * keep shared state, so each step depends on the ones before it. The second test wires an
 * AdsManager by hand from fresh sub-managers to check that an inactive placement or a paused
 * campaign yields no ad.
 */
package com.mivetix.core.ads;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AdsTest {

    @TempDir
    Path configDir;

    @Test
    void aTargetedCappedAdIsShownTrackedAndItsRewardClaimedOnce() {
        // Points the core's config directory at the JUnit temporary folder before bootstrap reads
        // it; the property is process-wide and stays set after the test.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            AdsManager ads = core.services().require(AdsManager.class);
            ads.getPlacementManager().register(new PlacementManager.Placement("menu", "Main menu", true));
            String campaignId = ads.getCampaignManager().create("Cape sale").id();
            ads.getTargetingManager().targetSegment(campaignId, "eu");
            ads.getFrequencyManager().setCap(campaignId, 1);

            // Eligibility is expected to follow consent alone: false before setConsent, true after
            // it.
            assertFalse(ads.isEligible("bob"));
            ads.getConsentBridge().setConsent("bob", true);
            assertTrue(ads.isEligible("bob"));

            // Consent is not enough here: the campaign targets segment eu, so nothing is delivered
            // until bob joins that segment.
            assertNull(ads.showAd("menu", "bob"));
            ads.getTargetingManager().addUserSegment("bob", "eu");
            AdDelivery delivery = ads.showAd("menu", "bob");
            assertEquals(campaignId, delivery.campaignId());
            // The cap of 1 set above means a second show for the same user and campaign returns
            // null.
            assertNull(ads.showAd("menu", "bob"));

            ads.trackClick(delivery.adId());
            assertEquals(1, ads.getAnalyticsManager().impressions(delivery.adId()));
            assertEquals(1, ads.getAnalyticsManager().clicks(delivery.adId()));

            // With no reward offered the claim is null; once offered, the first claim returns it,
            // a repeat claim returns null, and the claim counts as exactly one conversion.
            assertNull(ads.getReward("bob", delivery.adId()));
            AdReward reward = ads.getRewardManager().offerReward(delivery.adId(), "coins", 50);
            assertEquals(reward, ads.getReward("bob", delivery.adId()));
            assertNull(ads.getReward("bob", delivery.adId()));
            assertEquals(1, ads.getAnalyticsManager().conversions(delivery.adId()));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void noAdIsShownOnAnInactivePlacementOrFromAPausedCampaign() {
        CampaignManager campaigns = new CampaignManager();
        PlacementManager placements = new PlacementManager();
        AdsManager ads = new AdsManager(campaigns, new SponsorManager(), placements, new TargetingManager(),
                new FrequencyManager(), new RewardManager(), new AnalyticsManager(), new ConsentBridge(),
                new AdsDiagnostics());
        placements.register(new PlacementManager.Placement("menu", "Main menu", true));
        placements.register(new PlacementManager.Placement("off", "Retired", false));
        String campaignId = campaigns.create("Cape sale").id();

        assertNull(ads.showAd("off", "bob"));
        campaigns.pause(campaignId);
        assertNull(ads.showAd("menu", "bob"));
    }
}
