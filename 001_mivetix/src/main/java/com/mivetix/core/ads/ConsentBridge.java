package com.mivetix.core.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each user's answer to the question whether ads may be shown to them. No answer means no consent.
 */
public class ConsentBridge {

    private final Map<String, Boolean> consent = new ConcurrentHashMap<>();

    public void setConsent(String userId, boolean granted) {
        consent.put(userId, granted);
    }

    public boolean hasConsent(String userId) {
        return consent.getOrDefault(userId, false);
    }
}
