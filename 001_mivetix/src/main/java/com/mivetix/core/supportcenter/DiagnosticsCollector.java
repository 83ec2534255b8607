/*
 * Keeps diagnostic bundles in memory, keyed by a random UUID, and links each bundle to a ticket
 * id. collect builds and stores a bundle, attachToTicket swaps in a copy with another ticket id,
 * and getTicketBundles scans every stored bundle for one ticket.
 */
package com.mivetix.core.supportcenter;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DiagnosticsCollector {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsCollector.class);
    /**
     * Bundles are only ever replaced whole, never edited, so the concurrent map is the only shared
     * state.
     */
    private final Map<String, DiagnosticBundle> bundles = new ConcurrentHashMap<>();

    public DiagnosticBundle collect(String ticketId, String userId) {
        String id = UUID.randomUUID().toString();
        // The data map repeats the ticket and user ids, plus the collection time in epoch
        // milliseconds, all as strings.
        Map<String, String> data = new ConcurrentHashMap<>();
        data.put("ticketId", ticketId);
        data.put("userId", userId);
        data.put("collectedAt", String.valueOf(System.currentTimeMillis()));
        DiagnosticBundle bundle = new DiagnosticBundle(id, ticketId, userId, data, System.currentTimeMillis());
        bundles.put(id, bundle);
        log.info("Diagnostic bundle {} collected for ticket {}", id, ticketId);
        return bundle;
    }

    public DiagnosticBundle getBundle(String bundleId) {
        return bundles.get(bundleId);
    }

    public void attachToTicket(String bundleId, String ticketId) {
        DiagnosticBundle existing = bundles.get(bundleId);
        if (existing != null) {
            // Rebuilds the bundle with the same id, user, data and time, changing only the ticket;
            // an unknown bundle id does nothing and logs nothing.
            bundles.put(bundleId, new DiagnosticBundle(bundleId, ticketId, existing.userId(), existing.data(), existing.collectedAt()));
            log.info("Bundle {} attached to ticket {}", bundleId, ticketId);
        }
    }

    public List<DiagnosticBundle> getTicketBundles(String ticketId) {
        return bundles.values().stream()
                .filter(b -> b.ticketId().equals(ticketId))
                .collect(Collectors.toList());
    }
}
