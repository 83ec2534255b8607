/*
 * Stores partner records in memory under generated ids and offers lookup, replacement,
 * case-insensitive search and tier filtering. New partners start unapproved with approvedAt 0, and
 * PartnerProgramManager changes that through update.
 */
package com.mivetix.core.partner;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PartnerRegistry {
    private static final Logger log = LoggerFactory.getLogger(PartnerRegistry.class);
    private final Map<String, PartnerRecord> partners = new ConcurrentHashMap<>();

    public PartnerRecord register(String name, String email, String company, String tier) {
        String id = UUID.randomUUID().toString();
        PartnerRecord record = new PartnerRecord(id, name, email, company, tier, false, 0L);
        partners.put(id, record);
        log.info("Partner registered: {} ({})", id, name);
        return record;
    }

    public PartnerRecord get(String partnerId) {
        return partners.get(partnerId);
    }

    public PartnerRecord update(String partnerId, PartnerRecord updated) {
        if (partners.containsKey(partnerId)) {
            // The map key, not updated.id(), becomes the stored id, so the id cannot change. An
            // unknown id returns null and nothing is added.
            PartnerRecord record = new PartnerRecord(partnerId, updated.name(), updated.email(),
                    updated.company(), updated.tier(), updated.approved(), updated.approvedAt());
            partners.put(partnerId, record);
            log.info("Partner updated: {}", partnerId);
            return record;
        }
        return null;
    }

    public List<PartnerRecord> search(String query) {
        // query must not be null. Matching is a lowercase substring test on name, company and
        // email, so an empty query returns every partner, and "ab" matches a company named "Lab
        // Works".
        String q = query.toLowerCase();
        return partners.values().stream()
                .filter(p -> p.name().toLowerCase().contains(q) ||
                        p.company().toLowerCase().contains(q) ||
                        p.email().toLowerCase().contains(q))
                .collect(Collectors.toList());
    }

    public List<PartnerRecord> getByTier(String tier) {
        return partners.values().stream()
                .filter(p -> p.tier().equalsIgnoreCase(tier))
                .collect(Collectors.toList());
    }

    public int count() { return partners.size(); }
}
