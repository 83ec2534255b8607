/*
 * Tracks per-user MFA flags, session lists and audit entries in concurrent maps, and summarises
 * them in getSecurityStatus. Sessions come in through addSession and leave through revokeSession,
 * which scans every user's list because it receives only a session id. Audit entries are appended
 * by addAuditEntry and read back by getAuditLog. A user with no records gets false for MFA and
 * empty lists.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Security management for web dashboard.
 * MFA management, session security, remote sign-out, audit logs.
 */
public class SecurityManager {
    private static final Logger log = LoggerFactory.getLogger(SecurityManager.class);

    private final ConcurrentHashMap<String, Boolean> mfaStatus = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<SessionInfo>> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<AuditEntry>> auditLogs = new ConcurrentHashMap<>();

    public SecurityStatus getSecurityStatus(String userId) {
        List<SessionInfo> sessionList = sessions.getOrDefault(userId, List.of());
        int active = (int) sessionList.stream().filter(SessionInfo::active).count();
        int trusted = active;
        boolean mfa = mfaStatus.getOrDefault(userId, false);
        // More than three active sessions gives "elevated": four active sessions give "elevated",
        // three give "low".
        String riskLevel = active > 3 ? "elevated" : "low";
        return new SecurityStatus(mfa, active, trusted, riskLevel);
    }

    public boolean enableMfa(String userId) {
        if (userId == null) return false;
        mfaStatus.put(userId, true);
        log.info("MFA enabled for user: {}", userId);
        return true;
    }

    public boolean disableMfa(String userId) {
        if (userId == null) return false;
        mfaStatus.put(userId, false);
        log.info("MFA disabled for user: {}", userId);
        return true;
    }

    public List<SessionInfo> getActiveSessions(String userId) {
        return sessions.getOrDefault(userId, List.of()).stream().filter(SessionInfo::active).toList();
    }

    public boolean revokeSession(String sessionId) {
        if (sessionId == null) return false;
        // A one-element array serves as a mutable flag because the lambda can capture only
        // effectively final locals; it turns true if any list drops a matching active session.
        boolean[] removed = {false};
        sessions.values().forEach(list -> {
            if (list.removeIf(s -> s.sessionId().equals(sessionId) && s.active())) {
                removed[0] = true;
            }
        });
        if (removed[0]) log.info("Session revoked: {}", sessionId);
        return removed[0];
    }

    public List<AuditEntry> getAuditLog(String userId) {
        return auditLogs.getOrDefault(userId, List.of());
    }

    /** Record a session. */
    public void addSession(String userId, SessionInfo session) {
        // computeIfAbsent creates a copy-on-write list on first use, so the removeIf in
        // revokeSession can run while other threads iterate the same list.
        sessions.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(session);
    }

    /** Record an audit entry. */
    public void addAuditEntry(String userId, AuditEntry entry) {
        auditLogs.computeIfAbsent(userId, k -> new ArrayList<>()).add(entry);
    }
}
