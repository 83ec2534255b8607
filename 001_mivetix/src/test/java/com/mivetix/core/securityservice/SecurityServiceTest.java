/*
 * Runs against a core started by the shared base class and checks four security services in turn:
 * secret storage with rotation, role-based access, rule-matched threat analysis, and service token
 * issue and revocation.
 */
package com.mivetix.core.securityservice;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SecurityServiceTest extends RunningCore {

    @Test
    void secretsAccessThreatsAndIdentity() {
        SecretStore secrets = require(SecretStore.class);
        assertTrue(secrets.store("db-password", "hunter2"));
        assertEquals("hunter2", secrets.retrieve("db-password"));
        // Rotation replaces the stored value, so retrieve no longer returns the original, and a
        // key that was never stored cannot be rotated.
        assertTrue(secrets.rotateSecret("db-password"));
        assertNotEquals("hunter2", secrets.retrieve("db-password"));
        assertFalse(secrets.rotateSecret("missing"));

        AccessController access = require(AccessController.class);
        assertFalse(access.checkPermission("alex", "write", "config"));
        // The viewer role does not grant write on config while admin does, and revoking admin
        // takes that right away again.
        access.grantRole("alex", "viewer");
        assertFalse(access.checkPermission("alex", "write", "config"));
        access.grantRole("alex", "admin");
        assertTrue(access.checkPermission("alex", "write", "config"));
        assertTrue(access.revokeRole("alex", "admin"));
        assertFalse(access.checkPermission("alex", "write", "config"));

        ThreatDetector threats = require(ThreatDetector.class);
        threats.addRule("brute force", "failed login", "high");
        assertEquals("high", threats.analyze("auth", "5 failed login attempts").severity());
        assertEquals("low", threats.analyze("auth", "password changed").severity());
        // With no rule matching, an event of type "attack" is rated critical, whereas unmatched
        // auth text is rated low.
        ThreatReport attack = threats.analyze("attack", "port scan");
        assertEquals("critical", attack.severity());
        assertTrue(threats.resolveThreat(attack.threatId()));
        // The two earlier reports stay active after the attack report is resolved.
        assertEquals(2, threats.getActiveThreats().size());

        IdentityManager identity = require(IdentityManager.class);
        String token = identity.issueServiceToken("billing");
        AuthVerdict verdict = identity.validateToken(token);
        assertTrue(verdict.authenticated());
        assertEquals("billing", verdict.subject());
        assertTrue(identity.revokeToken(token));
        // A revoked token and an unknown one are told apart by the verdict message.
        assertEquals("Token revoked", identity.validateToken(token).message());
        assertEquals("Token not found", identity.validateToken("forged").message());
    }
}
