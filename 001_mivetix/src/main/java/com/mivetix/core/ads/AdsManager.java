/*
 * Chooses and delivers an ad for a placement and user, and passes impression, click and reward
 * events on to the analytics, frequency, reward and diagnostics collaborators it is given. showAd
 * is the main path: it checks the placement, picks the first active campaign that targets the user
 * and is under its frequency cap, records the view and impression, then builds a delivery with a
 * fresh ad id. The track and reward methods take that same kind of id. Failures return null after
 * an error is recorded in diagnostics rather than throwing.
 */
package com.mivetix.core.ads;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import java.util.concurrent.atomic.AtomicLong;

public class AdsManager {

    private static final Logger log = LoggerFactory.getLogger(AdsManager.class);
    /**
     * Static, so one sequence of ad ids is shared by every AdsManager in the process; it holds the
     * last value issued, in epoch milliseconds or just past them.
     */
    private static final AtomicLong lastAdId = new AtomicLong();

    private final CampaignManager campaignManager;
    private final SponsorManager sponsorManager;
    private final PlacementManager placementManager;
    private final TargetingManager targetingManager;
    private final FrequencyManager frequencyManager;
    private final RewardManager rewardManager;
    private final AnalyticsManager analyticsManager;
    private final ConsentBridge consentBridge;
    private final AdsDiagnostics adsDiagnostics;

    public AdsManager(
            CampaignManager campaignManager,
            SponsorManager sponsorManager,
            PlacementManager placementManager,
            TargetingManager targetingManager,
            FrequencyManager frequencyManager,
            RewardManager rewardManager,
            AnalyticsManager analyticsManager,
            ConsentBridge consentBridge,
            AdsDiagnostics adsDiagnostics
    ) {
        this.campaignManager = campaignManager;
        this.sponsorManager = sponsorManager;
        this.placementManager = placementManager;
        this.targetingManager = targetingManager;
        this.frequencyManager = frequencyManager;
        this.rewardManager = rewardManager;
        this.analyticsManager = analyticsManager;
        this.consentBridge = consentBridge;
        this.adsDiagnostics = adsDiagnostics;
    }

    public CampaignManager getCampaignManager() { return campaignManager; }
    public PlacementManager getPlacementManager() { return placementManager; }
    public TargetingManager getTargetingManager() { return targetingManager; }
    public FrequencyManager getFrequencyManager() { return frequencyManager; }
    public RewardManager getRewardManager() { return rewardManager; }
    public AnalyticsManager getAnalyticsManager() { return analyticsManager; }
    public ConsentBridge getConsentBridge() { return consentBridge; }

    /**
     * Returns null, with an error recorded, for a null argument, a missing or inactive placement,
     * or no eligible campaign; only the success path records an impression and a view.
     */
    public AdDelivery showAd(String placementId, String userId) {
        log.info("Showing ad: placementId={}, userId={}", placementId, userId);
        if (placementId == null || userId == null) {
            adsDiagnostics.recordError("showAd", "Invalid parameters");
            return null;
        }
        PlacementManager.Placement placement = placementManager.getPlacement(placementId);
        if (placement == null || !placement.active()) {
            adsDiagnostics.recordError("showAd", "Placement not available");
            return null;
        }
        // Takes the first campaign, in whatever order listActive returns, that targets this user
        // and has not reached its frequency cap for them. The placement plays no part in the choice.
        CampaignManager.Campaign campaign = campaignManager.listActive()
                .stream()
                .filter(c -> targetingManager.matches(c.id(), userId) && frequencyManager.canShow(userId, c.id()))
                .findFirst()
                .orElse(null);
        if (campaign == null) {
            adsDiagnostics.recordError("showAd", "No active campaigns");
            return null;
        }
        adsDiagnostics.recordImpression();
        // Recording the view counts against this user's cap for the campaign, which the canShow
        // filter above reads on the next call.
        frequencyManager.recordView(userId, campaign.id());
        // The ad id is built from the wall-clock millisecond, moved past the last id issued so
        // that no two are equal. The same id is used for analytics and for the delivery URL.
        String adId = "ad-" + lastAdId.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
        analyticsManager.recordImpression(adId, placementId);
        return new AdDelivery(adId, campaign.id(), "https://ads.adserver.example/" + adId, placementId);
    }

    /**
     * Records the impression with placement "unknown", since only the ad id is given; a null id is
     * ignored with no error recorded.
     */
    public void trackImpression(String adId) {
        if (adId == null) return;
        analyticsManager.recordImpression(adId, "unknown");
        adsDiagnostics.recordImpression();
    }

    public void trackClick(String adId) {
        if (adId == null) return;
        analyticsManager.recordClick(adId, "unknown");
        adsDiagnostics.recordClick();
    }

    /**
     * Eligibility here depends only on consent; a null user is never eligible.
     */
    public boolean isEligible(String userId) {
        if (userId == null) return false;
        return consentBridge.hasConsent(userId);
    }

    /**
     * A reward is returned only when the reward manager both has one for the ad and reports the
     * claim as successful, and only then is a conversion counted in diagnostics and analytics.
     * Null arguments, an unknown ad or a refused claim all give null.
     */
    public AdReward getReward(String userId, String adId) {
        if (userId == null || adId == null) return null;
        AdReward reward = rewardManager.getReward(adId);
        if (reward == null) return null;
        boolean claimed = rewardManager.claimReward(userId, adId);
        if (claimed) {
            adsDiagnostics.recordConversion();
            analyticsManager.recordConversion(adId);
            return reward;
        }
        return null;
    }
}
