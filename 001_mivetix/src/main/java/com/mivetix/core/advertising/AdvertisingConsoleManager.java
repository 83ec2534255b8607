/*
 * Gives a console-facing layer over campaign storage and the advertising diagnostics: it creates,
 * publishes, reads and ends campaigns through CampaignService, and builds analytics from the
 * per-campaign counters kept in AdvertisingDiagnostics. Lookup failures in analytics and creative
 * upload are recorded as diagnostics errors and then thrown as IllegalArgumentException, while the
 * boolean methods report failure by return value.
 */
package com.mivetix.core.advertising;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.UUID;

public class AdvertisingConsoleManager {

    private static final Logger log = LoggerFactory.getLogger(AdvertisingConsoleManager.class);

    private final CampaignService campaignService;
    private final TargetingEngine targetingEngine;
    private final SchedulingService schedulingService;
    private final AdvertisingDiagnostics diagnostics;

    public AdvertisingConsoleManager(CampaignService campaignService,
                                      TargetingEngine targetingEngine,
                                      SchedulingService schedulingService,
                                      AdvertisingDiagnostics diagnostics) {
        this.campaignService = campaignService;
        this.targetingEngine = targetingEngine;
        this.schedulingService = schedulingService;
        this.diagnostics = diagnostics;
    }

    public CampaignService getCampaignService() { return campaignService; }
    public TargetingEngine getTargetingEngine() { return targetingEngine; }
    public SchedulingService getSchedulingService() { return schedulingService; }
    public AdvertisingDiagnostics getDiagnostics() { return diagnostics; }

    /**
     * Only the name and budget of the given campaign are used; the service assigns a new id, draft
     * status and zero spend, so any id or status on the argument is ignored.
     */
    public boolean createCampaign(AdCampaign campaign) {
        AdCampaign created = campaignService.create(campaign.name(), campaign.budget());
        diagnostics.recordCampaignCreated();
        log.info("Advertising: campaign created {}", created.id());
        return created != null;
    }

    public AdCampaign getCampaign(String campaignId) {
        return campaignService.get(campaignId);
    }

    /**
     * Passes the service's result through, which is false when the id is unknown. Publishing sets
     * the status to active whatever it was before.
     */
    public boolean publishCampaign(String campaignId) {
        boolean published = campaignService.publish(campaignId);
        if (published) log.info("Advertising: campaign published {}", campaignId);
        return published;
    }

    public CampaignAnalytics getAnalytics(String campaignId) {
        AdCampaign c = campaignService.get(campaignId);
        if (c == null) {
            diagnostics.recordError("getAnalytics", "Campaign not found: " + campaignId);
            throw new IllegalArgumentException("Campaign not found: " + campaignId);
        }
        // Impressions and clicks are the campaign's own, read from the diagnostics counters.
        long impressions = diagnostics.impressions(campaignId);
        long clicks = diagnostics.clicks(campaignId);
        // Click-through rate and cost per click fall back to 0.0 when their divisor is zero. For
        // example, 200 impressions, 5 clicks and 10.0 spent give a rate of 0.025 and a cost per
        // click of 2.0.
        double ctr = impressions > 0 ? (double) clicks / impressions : 0.0;
        return new CampaignAnalytics(campaignId, impressions, clicks, ctr, c.spent(),
                clicks > 0 ? c.spent() / clicks : 0.0);
    }

    /**
     * The campaign must exist. The returned asset carries a random id, the current time and the
     * data's length, not the bytes, so data must not be null.
     */
    public CreativeAsset uploadCreative(String campaignId, String name, byte[] data) {
        if (campaignService.get(campaignId) == null) {
            diagnostics.recordError("uploadCreative", "Campaign not found: " + campaignId);
            throw new IllegalArgumentException("Campaign not found: " + campaignId);
        }
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        CreativeAsset asset = new CreativeAsset(id, campaignId, name, data.length, now);
        log.info("Advertising: creative uploaded {} for campaign {}", id, campaignId);
        return asset;
    }

    /**
     * The campaign is not removed from storage; it is marked ended and stays readable through
     * getCampaign. Returns false only when the id is unknown.
     */
    public boolean deleteCampaign(String campaignId) {
        AdCampaign existing = campaignService.get(campaignId);
        if (existing == null) return false;
        campaignService.end(campaignId);
        log.info("Advertising: campaign deleted {}", campaignId);
        return true;
    }
}
