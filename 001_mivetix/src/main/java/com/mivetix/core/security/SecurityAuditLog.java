/*
 * Records security audit entries in memory and writes each one to the logger as well. Each entry
 * gets a random UUID and the current instant. The SecurityEvent overload maps the event's source,
 * subject, description and severity onto the string form. The list is capped at maxEntries by
 * dropping the oldest entries after each add. Readers either copy the list or stream over it, so
 * concurrent adds do not disturb a query in progress.
 */
package com.mivetix.core.security;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityAuditLog {

    private static final Logger log = LoggerFactory.getLogger(SecurityAuditLog.class);

    public record AuditEntry(
            String id,
            Instant timestamp,
            String action,
            String subject,
            String detail,
            SecurityEvent.EventSeverity severity
    ) {}

    /**
     * Copy-on-write: each add or remove copies the backing array, so trimming one element at a
     * time costs one copy per removal.
     */
    private final List<AuditEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Checked only after an add, so lowering it through setMaxEntries takes effect at the next log
     * call.
     */
    private volatile int maxEntries = 10000;
    private volatile boolean enabled = true;

    public void log(String action, String subject, String detail, SecurityEvent.EventSeverity severity) {
        // While disabled, calls are dropped entirely and are neither stored nor logged.
        if (!enabled) return;

        AuditEntry entry = new AuditEntry(
                UUID.randomUUID().toString(),
                Instant.now(),
                action, subject, detail, severity
        );

        entries.add(entry);

        // Trim if over max
        while (entries.size() > maxEntries) {
            // Drops the oldest entries until the list is back at maxEntries.
            entries.remove(0);
        }

        log.info("AUDIT: {} by {} - {} ({})", action, subject, detail, severity);
    }

    public void log(SecurityEvent event) {
        log(event.source(), event.subject(), event.description(), event.severity());
    }

    public List<AuditEntry> getEntries() {
        return List.copyOf(entries);
    }

    public List<AuditEntry> getEntries(SecurityEvent.EventSeverity minSeverity) {
        // Keeps entries whose severity is declared at or after minSeverity in EventSeverity,
        // comparing by ordinal.
        return entries.stream()
                .filter(e -> e.severity().ordinal() >= minSeverity.ordinal())
                .toList();
    }

    public List<AuditEntry> getEntriesBySubject(String subject) {
        return entries.stream()
                .filter(e -> e.subject().equals(subject))
                .toList();
    }

    public List<AuditEntry> getRecentEntries(int limit) {
        List<AuditEntry> snapshot = List.copyOf(entries);
        int size = snapshot.size();
        // Example: with 5 entries and a limit of 3, subList(2, 5) returns the last three, oldest
        // first; a limit at or above the size returns the whole snapshot.
        if (size <= limit) {
            return snapshot;
        }
        return List.copyOf(snapshot.subList(size - limit, size));
    }

    public int entryCount() {
        return entries.size();
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clear() {
        entries.clear();
        log.info("Audit log cleared");
    }
}
