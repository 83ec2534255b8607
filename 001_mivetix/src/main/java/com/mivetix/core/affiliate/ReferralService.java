/*
 * Creates referral links with random UUID ids and zero counts, and counts clicks and conversions
 * on them. Because ReferralLink is immutable, each update builds a new record inside
 * computeIfPresent, which makes the increment atomic per link.
 */
package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Referral links by id. A click or conversion replaces the link with one whose count is one higher.
 */
public class ReferralService {

    private static final Logger log = LoggerFactory.getLogger(ReferralService.class);

    private final Map<String, ReferralLink> links = new ConcurrentHashMap<>();

    public ReferralLink createLink(String affiliateId, String productId) {
        ReferralLink link = new ReferralLink(UUID.randomUUID().toString(), affiliateId, productId, 0, 0, Instant.now());
        links.put(link.linkId(), link);
        log.info("Referral link {} created for affiliate {} product {}", link.linkId(), affiliateId, productId);
        return link;
    }

    public ReferralLink getLink(String linkId) {
        // A null id returns null up front, since ConcurrentHashMap.get throws on a null key.
        return linkId == null ? null : links.get(linkId);
    }

    public void recordClick(String linkId) {
        // An unknown id is ignored with no error; a null id throws, as the map rejects null keys.
        // The other fields are copied unchanged into the new record.
        links.computeIfPresent(linkId, (id, l) -> new ReferralLink(id, l.affiliateId(), l.productId(),
                l.clickCount() + 1, l.conversionCount(), l.createdAt()));
    }

    public void recordConversion(String linkId) {
        links.computeIfPresent(linkId, (id, l) -> new ReferralLink(id, l.affiliateId(), l.productId(),
                l.clickCount(), l.conversionCount() + 1, l.createdAt()));
    }

    /**
     * Reads 0 for a null or unknown link, so callers cannot tell it apart from a link with no
     * clicks.
     */
    public int getClickCount(String linkId) {
        ReferralLink link = getLink(linkId);
        return link != null ? link.clickCount() : 0;
    }
}
