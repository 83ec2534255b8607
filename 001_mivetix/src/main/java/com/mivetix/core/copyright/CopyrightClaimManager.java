package com.mivetix.core.copyright;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyrightClaimManager {

    private static final Logger log = LoggerFactory.getLogger(CopyrightClaimManager.class);

    private final Map<String, ClaimRecord> claims = new ConcurrentHashMap<>();
    /**
     * Index from asset id to claim ids; this class only adds entries and never removes them.
     */
    private final Map<String, List<String>> assetClaims = new ConcurrentHashMap<>();

    public ClaimRecord fileClaim(String assetId, String claimant, String evidence, String description) {
        String id = UUID.randomUUID().toString();
        ClaimRecord record = new ClaimRecord(id, assetId, claimant, evidence, "pending",
                System.currentTimeMillis());
        // Stored in claims before the asset index is updated, so any id a reader finds in the
        // index already resolves.
        claims.put(id, record);
        assetClaims.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>()).add(id);
        log.info("Claim filed: {} for asset {} by {}", id, assetId, claimant);
        return record;
    }

    /**
     * Any decision string becomes the new status, with no check on the previous one; an unknown id
     * only logs a warning and returns false.
     */
    public boolean processClaim(String claimId, String decision) {
        ClaimRecord claim = claims.get(claimId);
        if (claim == null) {
            log.warn("Claim not found: {}", claimId);
            return false;
        }
        // Records are rebuilt rather than mutated, keeping id, asset, claimant, evidence and
        // filing time; only the status changes.
        ClaimRecord updated = new ClaimRecord(claim.id(), claim.assetId(), claim.claimant(),
                claim.evidence(), decision, claim.filedAt());
        claims.put(claimId, updated);
        log.info("Claim {} processed: {}", claimId, decision);
        return true;
    }

    public ClaimRecord getClaim(String claimId) {
        return claims.get(claimId);
    }

    /**
     * Returns a new list in filing order; an asset with no claims gives an empty list.
     */
    public List<ClaimRecord> getClaimsForAsset(String assetId) {
        List<String> ids = assetClaims.getOrDefault(assetId, List.of());
        ArrayList<ClaimRecord> result = new ArrayList<>();
        for (String id : ids) {
            ClaimRecord claim = claims.get(id);
            if (claim != null) {
                result.add(claim);
            }
        }
        return result;
    }

    public List<ClaimRecord> getPendingClaims() {
        ArrayList<ClaimRecord> result = new ArrayList<>();
        // Order follows the map's iteration, not filing order. Status is compared exactly, so
        // "Pending" would not match.
        for (ClaimRecord claim : claims.values()) {
            if ("pending".equals(claim.status())) {
                result.add(claim);
            }
        }
        return result;
    }
}
