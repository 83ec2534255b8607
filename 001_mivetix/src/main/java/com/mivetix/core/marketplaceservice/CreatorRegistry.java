/*
 * Registers creator profiles by id, stamping each with the current time, and answers lookups and
 * verification checks. The first registration for an id wins, and the atomic counter rises only
 * when a new id is stored.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CreatorRegistry {
    private static final Logger log = LoggerFactory.getLogger(CreatorRegistry.class);
    private final ConcurrentMap<String, CreatorProfile> creators = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public boolean register(String creatorId, String name, boolean verified) {
        if (creatorId == null || name == null) return false;
        CreatorProfile profile = new CreatorProfile(creatorId, name, verified, System.currentTimeMillis());
        // A second register call for an existing id returns false and keeps the original profile,
        // including its verified flag and timestamp.
        if (creators.putIfAbsent(creatorId, profile) == null) {
            counter.incrementAndGet();
            log.info("Creator registered: {} ({})", creatorId, name);
            return true;
        }
        return false;
    }

    public CreatorProfile get(String creatorId) {
        if (creatorId == null) return null;
        return creators.get(creatorId);
    }

    public boolean isVerified(String creatorId) {
        if (creatorId == null) return false;
        CreatorProfile profile = creators.get(creatorId);
        // Unknown ids count as unverified, which is what makes publishing fail for unregistered
        // creators.
        return profile != null && profile.verified();
    }

    public List<CreatorProfile> getCreators() {
        // Returns an unmodifiable snapshot; later registrations do not show up in it.
        return List.copyOf(creators.values());
    }

    public int count() {
        return counter.get();
    }
}
