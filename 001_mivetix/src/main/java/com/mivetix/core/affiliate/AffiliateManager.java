/*
 * Coordinates an affiliate program: it registers accounts, keeps each affiliate's referral links,
 * payouts and conversions in its own maps, and delegates link storage, commission maths, tracking
 * and fraud checks to the services it is given. A conversion flows through the commission engine
 * and tracker, then a fraud check; only a conversion not judged fraudulent credits its commission
 * to the account's earned and pending totals. Stats are cached per affiliate, and methods that
 * change an affiliate's links, clicks, balances or payouts remove that cache entry so the next
 * read recomputes.
 */
package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AffiliateManager {

    private static final Logger log = LoggerFactory.getLogger(AffiliateManager.class);

    /**
     * Accounts are immutable values keyed by affiliate id; balance changes replace the stored
     * account through computeIfPresent.
     */
    private final Map<String, AffiliateAccount> accounts = new ConcurrentHashMap<>();
    private final Map<String, List<ReferralLink>> affiliateLinks = new ConcurrentHashMap<>();
    private final Map<String, List<PayoutRecord>> payoutHistory = new ConcurrentHashMap<>();
    private final Map<String, List<ConversionRecord>> conversionRecords = new ConcurrentHashMap<>();
    private final ReferralService referralService;
    private final CommissionEngine commissionEngine;
    private final ConversionTracker conversionTracker;
    private final FraudDetection fraudDetection;
    private final AffiliateDiagnostics diagnostics;
    /**
     * Computed stats per affiliate, valid until the next write that removes them.
     */
    private final Map<String, AffiliateStats> statsCache = new ConcurrentHashMap<>();

    public AffiliateManager(ReferralService referralService, CommissionEngine commissionEngine,
                            ConversionTracker conversionTracker, FraudDetection fraudDetection,
                            AffiliateDiagnostics diagnostics) {
        this.referralService = referralService;
        this.commissionEngine = commissionEngine;
        this.conversionTracker = conversionTracker;
        this.fraudDetection = fraudDetection;
        this.diagnostics = diagnostics;
    }

    /**
     * A new random affiliate id is made on each call, so registering the same user twice creates
     * two accounts. The account starts active with zero earned and pending amounts.
     */
    public AffiliateAccount registerAffiliate(String userId, String paymentEmail) {
        String affiliateId = UUID.randomUUID().toString();
        AffiliateAccount account = new AffiliateAccount(affiliateId, userId, paymentEmail,
                Instant.now(), true, 0.0, 0.0);
        accounts.put(affiliateId, account);
        diagnostics.recordAffiliateRegistered();
        log.info("Registered affiliate {} for user {}", affiliateId, userId);
        return account;
    }

    /**
     * The affiliate id is not checked against the accounts map. The link is also kept in this
     * affiliate's list, which computeStats uses to find the links to total.
     */
    public ReferralLink createReferralLink(String affiliateId, String productId) {
        ReferralLink link = referralService.createLink(affiliateId, productId);
        affiliateLinks.computeIfAbsent(affiliateId, k -> new CopyOnWriteArrayList<>()).add(link);
        statsCache.remove(affiliateId);
        return link;
    }

    /**
     * The click goes to both the referral service and the tracker; the cache is cleared only when
     * the link is known, as that is the only way to find its affiliate.
     */
    public void recordClick(String linkId, String referrer) {
        referralService.recordClick(linkId);
        conversionTracker.trackClick(linkId);
        ReferralLink link = referralService.getLink(linkId);
        if (link != null) {
            statsCache.remove(link.affiliateId());
        }
    }

    public boolean recordConversion(String linkId, String userId, double amount) {
        ReferralLink link = referralService.getLink(linkId);
        if (link == null) {
            diagnostics.recordError();
            return false;
        }
        // Both records are made before the fraud check, so a conversion judged fraudulent still
        // stays in the commission engine, the tracker and this affiliate's record list. The
        // tracker's count passed to the check already includes it.
        ConversionRecord conv = commissionEngine.recordConversion(link.affiliateId(), linkId, userId, amount);
        conversionTracker.trackConversion(linkId, userId, amount);
        conversionRecords.computeIfAbsent(link.affiliateId(), k -> new CopyOnWriteArrayList<>()).add(conv);
        FraudVerdict verdict = fraudDetection.analyzeConversion(conv.conversionId(), amount,
                referralService.getClickCount(linkId), conversionTracker.getConversions(linkId).size());
        if ("fraudulent".equals(verdict.verdict())) {
            fraudDetection.flagSuspicious(linkId, conv.conversionId());
            diagnostics.recordError();
            log.warn("Conversion {} flagged as fraudulent", conv.conversionId());
            return false;
        }
        // Revenue, the link's count, the commission credit and cache invalidation happen only on
        // the non-fraudulent path.
        diagnostics.recordConversion(amount);
        referralService.recordConversion(linkId);
        // The commission is added to both the earned and pending totals; for example, 50.0 at the
        // default 10% rate adds 5.0 to each. An account missing from the map stays absent.
        accounts.computeIfPresent(link.affiliateId(), (id, a) -> new AffiliateAccount(id, a.userId(),
                a.paymentEmail(), a.createdAt(), a.active(), a.totalEarned() + conv.commission(),
                a.pendingBalance() + conv.commission()));
        statsCache.remove(link.affiliateId());
        log.info("Conversion recorded for link {} user {} amount {}", linkId, userId, amount);
        return true;
    }

    public AffiliateStats getStats(String affiliateId) {
        // The plain get avoids computeIfAbsent on a hit; a miss computes once and stores the
        // result, so an unknown affiliate gets cached stats of zeros.
        AffiliateStats cached = statsCache.get(affiliateId);
        if (cached != null) {
            return cached;
        }
        return statsCache.computeIfAbsent(affiliateId, this::computeStats);
    }

    private AffiliateStats computeStats(String affiliateId) {
        // The counts are read from the referral service, which holds each link's latest version.
        List<ReferralLink> links = affiliateLinks.getOrDefault(affiliateId, List.of()).stream()
                .map(l -> referralService.getLink(l.linkId())).toList();
        // Totals span all the affiliate's links; for example, 40 clicks and 2 conversions give a
        // rate of 0.05, and no clicks give 0.0.
        int totalClicks = links.stream().mapToInt(ReferralLink::clickCount).sum();
        int totalConversions = links.stream().mapToInt(ReferralLink::conversionCount).sum();
        double conversionRate = totalClicks > 0 ? (double) totalConversions / totalClicks : 0.0;
        AffiliateAccount account = accounts.get(affiliateId);
        double totalEarned = account != null ? account.totalEarned() : 0.0;
        double pendingBalance = account != null ? account.pendingBalance() : 0.0;
        // Every link recorded for the affiliate is counted here; no link status is checked.
        int activeLinks = links.size();
        List<PayoutRecord> payouts = payoutHistory.getOrDefault(affiliateId, List.of());
        return new AffiliateStats(affiliateId, totalClicks, totalConversions, conversionRate,
                totalEarned, pendingBalance, activeLinks, payouts.size());
    }

    /**
     * Unknown affiliates get null. The payout amount is the pending balance at the time of the
     * request, which it clears, and the payout starts as "pending".
     */
    public PayoutRecord requestPayout(String affiliateId) {
        // One-slot holder that lets the remapping function hand out the account it replaced.
        // Reading and zeroing the pending balance in one atomic step means two concurrent requests
        // cannot both pay out the same balance.
        AffiliateAccount[] taken = new AffiliateAccount[1];
        accounts.computeIfPresent(affiliateId, (id, a) -> {
            taken[0] = a;
            return new AffiliateAccount(id, a.userId(), a.paymentEmail(), a.createdAt(), a.active(),
                    a.totalEarned(), 0.0);
        });
        AffiliateAccount account = taken[0];
        if (account == null) {
            return null;
        }
        String payoutId = UUID.randomUUID().toString();
        // A zero pending balance still produces a payout record of 0.0.
        PayoutRecord payout = new PayoutRecord(payoutId, affiliateId, account.pendingBalance(), "pending",
                Instant.now(), null, null);
        payoutHistory.computeIfAbsent(affiliateId, k -> new CopyOnWriteArrayList<>()).add(payout);
        diagnostics.recordPayout();
        statsCache.remove(affiliateId);
        log.info("Payout requested for affiliate {} amount {}", affiliateId, account.pendingBalance());
        return payout;
    }

    /**
     * Returns the stored list itself rather than a copy, or an immutable empty list for an
     * affiliate with no payouts.
     */
    public List<PayoutRecord> getPayoutHistory(String affiliateId) {
        return payoutHistory.getOrDefault(affiliateId, List.of());
    }
}
