/*
 * Checks plugin IDs against a signature registry and keeps a history of the results. scan marks an
 * ID as failing when it is null or blank, or when addSignature has stored no signature for it.
 * Each result is recorded under its ID and any threats are added to a running list, and isVerified
 * then requires every recorded scan of an ID to have passed.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityScanner {
    private static final Logger log = LoggerFactory.getLogger(SecurityScanner.class);

    public record ScanResult(String pluginId, boolean safe, List<String> threats,
                             String scannedBy, long scannedAt) {}

    private final Map<String, List<ScanResult>> scanHistory = new ConcurrentHashMap<>();
    private final Map<String, String> signatures = new ConcurrentHashMap<>();
    private final List<String> allThreats = new CopyOnWriteArrayList<>();

    public ScanResult scan(String pluginId) {
        List<String> threats = new ArrayList<>();
        boolean safe = true;

        // Plugin ID validation
        if (pluginId == null || pluginId.isBlank()) {
            threats.add("Invalid plugin ID");
            safe = false;
        }

        // Signature check
        String signature = pluginId == null ? null : signatures.get(pluginId);
        if (signature == null) {
            threats.add("No digital signature");
            safe = false;
        }

        var result = new ScanResult(pluginId, safe, List.copyOf(threats),
            "HeroScanner", Instant.now().toEpochMilli());
        // ConcurrentHashMap rejects null keys, so a null ID gets no history entry
        if (pluginId != null) {
            scanHistory.computeIfAbsent(pluginId, k -> new CopyOnWriteArrayList<>()).add(result);
        }
        // Threats from every failed scan are appended, so rescanning the same ID adds the same
        // messages again.
        if (!safe) allThreats.addAll(threats);
        log.info("Scanned plugin: {} safe={}", pluginId, safe);
        return result;
    }

    public List<ScanResult> getScanHistory(String pluginId) {
        List<ScanResult> history = scanHistory.get(pluginId);
        return history == null ? List.of() : List.copyOf(history);
    }

    public boolean isVerified(String pluginId) {
        var history = scanHistory.get(pluginId);
        if (history == null || history.isEmpty()) return false;
        // A single failed scan keeps an ID unverified even after a signature is added and a later
        // scan passes; an ID that was never scanned is also unverified.
        return history.stream().allMatch(ScanResult::safe);
    }

    public List<String> getThreatsFound() {
        return List.copyOf(allThreats);
    }

    public void addSignature(String pluginId, String signature) {
        signatures.put(pluginId, signature);
    }

    public boolean verifySignature(String pluginId, String signature) {
        String stored = signatures.get(pluginId);
        // Exact string match against the stored value; an ID with no stored signature never
        // verifies.
        return stored != null && stored.equals(signature);
    }
}
