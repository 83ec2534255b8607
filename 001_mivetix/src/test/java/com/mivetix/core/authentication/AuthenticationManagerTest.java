/*
 * Exercises AuthenticationManager on a freshly booted core for each test, by way of RunningCore,
 * with a provider named "local" registered before each test. The tests cover the password policy,
 * credential storage, login into a session, a one-time MFA code read from the debug log through
 * SentCode, and logout. They also cover a session created with zero lifetime, and lockout after
 * failed logins against a provider that was never registered.
 */
package com.mivetix.core.authentication;

import com.mivetix.core.authservice.RunningCore;
import com.mivetix.core.authservice.SentCode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AuthenticationManagerTest extends RunningCore {

    AuthenticationManager auth;

    @BeforeEach
    void registerProvider() {
        auth = require(AuthenticationManager.class);
        auth.getIdentityProviderManager().registerProvider("local", "http://localhost/identity");
    }

    @Test
    void registerLogInWithMfaAndLogOut() {
        SecurityPolicyManager policy = auth.getSecurityPolicyManager();
        // "short" is expected to break three policy rules at once, while "L0nger!pass" mixes
        // length, case, digit and symbol.
        assertEquals(3, policy.validatePassword("short").errors().size());
        assertTrue(policy.validatePassword("L0nger!pass").valid());
        auth.getCredentialManager().storeCredential("alex", "hash-of-L0nger!pass");
        assertTrue(auth.getCredentialManager().validateCredential("alex", "hash-of-L0nger!pass"));

        AuthenticationManager.AuthResult login = auth.login("local", "L0nger!pass");
        assertTrue(login.success(), login.message());
        assertTrue(auth.isAuthenticated(login.sessionId()));

        String code = SentCode.capture(() -> assertTrue(auth.requestMfa(login.sessionId())));
        assertEquals(6, code.length());
        // Chooses a wrong code that can never equal the real one: if the sent code is "000000", it
        // tries "111111" instead.
        assertFalse(auth.verifyMfa(login.sessionId(), "000000".equals(code) ? "111111" : "000000"));
        assertTrue(auth.verifyMfa(login.sessionId(), code));
        assertFalse(auth.verifyMfa(login.sessionId(), code), "a code is good once");

        assertTrue(auth.logout(login.sessionId()));
        assertFalse(auth.isAuthenticated(login.sessionId()));
        assertTrue(auth.logout(auth.login("local", "L0nger!pass").sessionId()));
        // Only one session was live at any time, since the first was logged out before the second
        // login.
        assertEquals(1, auth.getMetrics().maxConcurrentSessions());
    }

    @Test
    void anExpiredSessionIsNotRefreshed() {
        // A lifetime of 0 makes the session expired as soon as it is created, so refreshing must
        // fail instead of extending it.
        String expired = auth.getSessionManager().createSession("alex", "local", 0).sessionId();
        assertFalse(auth.refreshSession(expired));
        assertFalse(auth.isAuthenticated(expired));
    }

    @Test
    void failedLoginsLockTheProviderOutButSuccessfulOnesDoNot() {
        // Six successful logins go past the lockout count without locking, so only failed attempts
        // are expected to count.
        for (int i = 0; i < 6; i++) {
            assertTrue(auth.login("local", "good-credential").success());
        }
        assertEquals("Provider not available", auth.login("elsewhere", "credential").message());
        // The first failed attempt plus these four make five failures, and the sixth attempt
        // reports the lockout.
        for (int i = 0; i < 4; i++) {
            auth.login("elsewhere", "credential");
        }
        assertEquals("Account is locked out", auth.login("elsewhere", "credential").message());
    }
}
