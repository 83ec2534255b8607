/*
 * Drives login, logout, session refresh and MFA by composing the credential, session, identity
 * provider and policy managers, and feeds outcomes to diagnostics and metrics. A login passes
 * lockout and rate-limit checks keyed by provider name, then asks the identity provider for a user
 * id and opens a one-hour session whose id the caller passes to every later call. MFA must be
 * requested on an active session before it can be verified. Codes stay in a map keyed by session
 * id until a matching verification removes them.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticationManager {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationManager.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CredentialManager credentialManager;
    private final SessionManager sessionManager;
    private final IdentityProviderManager identityProviderManager;
    private final SecurityPolicyManager securityPolicyManager;
    private final AuthenticationDiagnostics diagnostics;
    private final AuthenticationMetrics metrics;
    /**
     * Maps a session id to its pending six-digit MFA code; each session holds at most one code,
     * and a new request replaces the old one.
     */
    private final Map<String, String> mfaCodes = new ConcurrentHashMap<>();

    public AuthenticationManager(
            CredentialManager credentialManager,
            SessionManager sessionManager,
            IdentityProviderManager identityProviderManager,
            SecurityPolicyManager securityPolicyManager,
            AuthenticationDiagnostics diagnostics,
            AuthenticationMetrics metrics
    ) {
        this.credentialManager = credentialManager;
        this.sessionManager = sessionManager;
        this.identityProviderManager = identityProviderManager;
        this.securityPolicyManager = securityPolicyManager;
        this.diagnostics = diagnostics;
        this.metrics = metrics;
    }

    public CredentialManager getCredentialManager() {
        return credentialManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public IdentityProviderManager getIdentityProviderManager() {
        return identityProviderManager;
    }

    public SecurityPolicyManager getSecurityPolicyManager() {
        return securityPolicyManager;
    }

    public AuthenticationDiagnostics getDiagnostics() {
        return diagnostics;
    }

    public AuthenticationMetrics getMetrics() {
        return metrics;
    }

    /**
     * On failure sessionId is null and message gives the reason returned to the caller.
     */
    public record AuthResult(boolean success, String sessionId, String message) {}

    /**
     * Each early return records a failed attempt. Only the identity-provider outcome counts toward
     * lockout, and only the two paths that reach the identity provider record a duration.
     */
    public AuthResult login(String provider, String credential) {
        long start = System.nanoTime();
        if (provider == null || credential == null) {
            diagnostics.recordLoginAttempt(provider, false);
            return new AuthResult(false, null, "Provider and credential are required");
        }

        // Lockout is checked before the rate limit, so a locked key does not also use up its
        // per-minute allowance.
        if (securityPolicyManager.isLockedOut(provider)) {
            diagnostics.recordLoginAttempt(provider, false);
            log.warn("Login blocked for locked out provider: {}", provider);
            return new AuthResult(false, null, "Account is locked out");
        }

        if (!securityPolicyManager.checkRateLimit(provider)) {
            diagnostics.recordLoginAttempt(provider, false);
            log.warn("Rate limit exceeded for provider: {}", provider);
            return new AuthResult(false, null, "Rate limit exceeded");
        }

        IdentityProviderManager.IdentityResult identityResult = identityProviderManager.authenticate(provider, credential);
        if (!identityResult.success()) {
            // Failed identity checks count against the provider key; with the policy defaults, the
            // fifth failure locks it out for five minutes.
            securityPolicyManager.recordAttempt(provider);
            diagnostics.recordLoginAttempt(provider, false);
            // Nanoseconds become whole milliseconds by truncating division, e.g. 2,900,000 ns
            // records as 2 ms.
            metrics.recordAuthDuration((System.nanoTime() - start) / 1_000_000);
            return new AuthResult(false, null, identityResult.message());
        }

        String userId = identityResult.userId();

        // Sessions from a login last one hour
        SessionManager.SessionToken token = sessionManager.createSession(userId, provider, 3600000L);
        // Raises the live session count; logout lowers it again only for a session that was still
        // active.
        metrics.recordConcurrentSession();
        diagnostics.recordLoginAttempt(provider, true);
        metrics.recordAuthDuration((System.nanoTime() - start) / 1_000_000);

        log.info("User {} logged in via provider {}", userId, provider);
        return new AuthResult(true, token.sessionId(), "Login successful");
    }

    public boolean logout(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        // Read before revoking because revokeSession replaces the token with an inactive copy, so
        // a read afterward would always see it inactive.
        SessionManager.SessionToken token = sessionManager.getSession(sessionId);
        boolean revoked = sessionManager.revokeSession(sessionId);
        if (revoked) {
            // Revoking an already revoked session still returns true, but this check keeps the
            // concurrent count from being lowered twice.
            if (token.active()) {
                metrics.recordSessionEnded();
            }
            diagnostics.recordLogout(sessionId);
            log.debug("User logged out session: {}", sessionId);
        }
        return revoked;
    }

    /**
     * A successful refresh sets the expiry to one hour from now, whatever time was left.
     */
    public boolean refreshSession(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        boolean refreshed = sessionManager.refreshSession(sessionId);
        if (refreshed) {
            metrics.recordTokenRefresh();
            log.debug("Session refreshed: {}", sessionId);
        }
        return refreshed;
    }

    public boolean requestMfa(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        SessionManager.SessionToken token = sessionManager.getSession(sessionId);
        // Only an active session gets a code; unknown or revoked ids are refused without counting
        // an MFA request.
        if (token == null || !token.active()) {
            return false;
        }
        diagnostics.recordMfaRequest();
        // A new six-digit code for the session, sent to the user (here: the debug log)
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        mfaCodes.put(sessionId, code);
        log.debug("MFA code sent for session {}: {}", sessionId, code);
        return true;
    }

    public boolean verifyMfa(String sessionId, String code) {
        if (sessionId == null || code == null) {
            return false;
        }
        SessionManager.SessionToken token = sessionManager.getSession(sessionId);
        // Lockout here is keyed by session id, separate from the provider-keyed login lockout.
        if (token == null || !token.active() || securityPolicyManager.isLockedOut(sessionId)) {
            return false;
        }
        // The code sent for the session is accepted once
        boolean valid = mfaCodes.remove(sessionId, code);
        if (valid) {
            diagnostics.recordMfaSuccess();
        } else {
            // Each wrong code counts toward the session's lockout, so with the defaults the fifth
            // miss blocks further verification for five minutes.
            securityPolicyManager.recordAttempt(sessionId);
            diagnostics.recordMfaFailure();
        }
        return valid;
    }

    /**
     * True only for a known session that is active and not past its expiry.
     */
    public boolean isAuthenticated(String sessionId) {
        return sessionManager.isValid(sessionId);
    }
}
