/*
 * Tests each authservice subsystem as the running core registers it. These are login with history,
 * MFA codes captured from the debug log, password reset tokens, email verification codes, access
 * and refresh tokens, sessions and the audit log. Each step relies on state made earlier in the
 * same test, such as the credential set for "alex" or the token pair being refreshed, so steps
 * cannot be reordered freely.
 */
package com.mivetix.core.authservice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AuthServiceTest extends RunningCore {

    @Test
    void loginMfaPasswordResetAndEmailVerification() {
        LoginHandler login = require(LoginHandler.class);
        login.setCredential("alex", "s3cret!");
        assertTrue(login.login("alex", "s3cret!").success());
        assertEquals("Invalid credentials", login.login("alex", "wrong").message());
        // Both the good and the bad attempt are recorded in the history.
        assertEquals(2, login.getLoginHistory("alex").size());
        // Two separate logins by one user are expected to report the same userId.
        assertEquals(login.login("alex", "s3cret!").userId(), login.login("alex", "s3cret!").userId());

        MfaManager mfa = require(MfaManager.class);
        assertTrue(mfa.enableMfa("alex", "totp"));
        String code = SentCode.capture(() -> assertNotNull(mfa.generateMfaSecret("alex")));
        // Appending a character makes a wrong code without needing to know the real one.
        assertFalse(mfa.verifyMfaCode("alex", code + "x"));
        assertTrue(mfa.verifyMfaCode("alex", code));
        assertFalse(mfa.verifyMfaCode("alex", code), "a code is good once");
        // A new code is sent and then MFA is switched off and on again; the code pending from
        // before must be rejected afterwards.
        String stale = SentCode.capture(() -> mfa.generateMfaSecret("alex"));
        assertTrue(mfa.disableMfa("alex"));
        assertTrue(mfa.enableMfa("alex", "totp"));
        assertFalse(mfa.verifyMfaCode("alex", stale), "turning MFA off voids the pending code");

        PasswordResetHandler reset = require(PasswordResetHandler.class);
        reset.addUserEmail("alex", "alex@mail.example");
        assertFalse(reset.requestReset("nobody@mail.example").sent());
        assertTrue(reset.requestReset("alex@mail.example").sent());
        // The reset token is read back from the stored request rather than from any delivered
        // message.
        String token = reset.getResetRequests("alex@mail.example").getFirst().token();
        // A new password that is too short is rejected without using up the token, as the next
        // successful call shows.
        assertFalse(reset.resetPassword(token, "short"));
        assertTrue(reset.resetPassword(token, "n3w-password"));
        assertFalse(reset.validateResetToken(token), "a reset token is used once");

        EmailVerifier email = require(EmailVerifier.class);
        String emailCode = SentCode.capture(() -> email.sendVerification("alex", "alex@mail.example"));
        // The status stays "PENDING" until the emailed code is verified.
        assertEquals("PENDING", email.verificationStatus("alex"));
        assertFalse(email.verifyCode("alex", "wrong"));
        assertTrue(email.verifyCode("alex", emailCode));
        assertTrue(email.isVerified("alex"));
    }

    @Test
    void tokensSessionsAndAuditLog() {
        TokenHandler tokens = require(TokenHandler.class);
        TokenPair alex = tokens.generateTokenPair("alex");
        TokenPair sam = tokens.generateTokenPair("sam");
        assertEquals("alex", tokens.decodeToken(alex.accessToken()).userId());
        TokenPair renewed = tokens.refreshAccessToken(alex.refreshToken());
        // Refreshing voids the old access token and issues a new one for the same user.
        assertFalse(tokens.validateAccessToken(alex.accessToken()));
        assertTrue(tokens.validateAccessToken(renewed.accessToken()));
        assertEquals("alex", tokens.decodeToken(renewed.accessToken()).userId());
        // Revocation is per user: alex's live tokens are counted and voided, while sam's are left
        // untouched, as the next assertion checks.
        assertEquals(1, tokens.revokeAllUserTokens("alex"));
        assertFalse(tokens.validateAccessToken(renewed.accessToken()));
        assertTrue(tokens.validateAccessToken(sam.accessToken()), "other users keep their tokens");
        assertTrue(tokens.revokeToken(sam.accessToken()));
        // After sam's access token is revoked, his refresh token no longer works either, so
        // refresh returns null.
        assertNull(tokens.refreshAccessToken(sam.refreshToken()));

        SessionManager sessions = require(SessionManager.class);
        SessionInfo session = sessions.createSession("alex", "laptop");
        assertTrue(sessions.getSession(session.sessionId()).active());
        assertTrue(sessions.revokeSession(session.sessionId()));
        // A revoked session can still be looked up but is marked inactive, and it drops out of the
        // active count.
        assertFalse(sessions.getSession(session.sessionId()).active());
        assertEquals(0, sessions.activeSessionCount());

        AuditLogger audit = require(AuditLogger.class);
        audit.logEvent("alex", "LOGIN", "from laptop");
        audit.logEvent("sam", "LOGOUT", "");
        assertEquals("from laptop", audit.getEvents("alex").getFirst().details());
        assertEquals(1, audit.getEventsByAction("LOGOUT").size());
    }
}
