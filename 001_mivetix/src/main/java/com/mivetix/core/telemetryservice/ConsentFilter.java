package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Consent filter that validates user consent before emitting telemetry.
 */
public class ConsentFilter {

    private static final Logger log = LoggerFactory.getLogger(ConsentFilter.class);
    private final ConcurrentMap<String, Boolean> consentMap = new ConcurrentHashMap<>();
    private final AtomicInteger consentCount = new AtomicInteger();

    /**
     * Check if an event is allowed based on user consent.
     */
    public boolean isAllowed(TelemetryEvent event) {
        if (event == null) return false;
        // Without a sessionId an event is never allowed.
        if (event.sessionId() == null) return false;

        // Check consent for the session
        Boolean sessionConsent = consentMap.get(event.sessionId());
        // Only an explicit true allows the event; a missing entry or false blocks it.
        return sessionConsent != null && sessionConsent;
    }

    /**
     * Set consent for a user.
     */
    public void setConsent(String userId, boolean granted) {
        consentMap.put(userId, granted);
        // Counts calls, not distinct ids: setting consent twice for one id adds 2.
        consentCount.incrementAndGet();
        log.debug("Consent for user '{}' set to {}", userId, granted);
    }

    /**
     * Check if a user has granted consent.
     */
    public boolean hasConsent(String userId) {
        // Ids never set read as false.
        return consentMap.getOrDefault(userId, false);
    }

    /**
     * Anonymize a user identifier.
     */
    public String anonymizeUserId(String userId) {
        if (userId == null || userId.isEmpty()) return "anonymous";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(userId.getBytes());
            // 16 hex characters are the first 8 bytes of the SHA-256 digest. The same input always
            // gives the same output.
            return HexFormat.of().formatHex(hash).substring(0, 16); // First 16 hex chars of hash
        } catch (NoSuchAlgorithmException e) {
            log.error(e, "SHA-256 not available");
            // A failed digest returns the same value as null or empty input.
            return "anonymous";
        }
    }

    /**
     * Get the total consent records.
     */
    public int getConsentCount() {
        return consentCount.get();
    }
}
