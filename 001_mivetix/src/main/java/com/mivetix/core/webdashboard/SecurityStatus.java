/*
 * Account security summary: MFA flag, active and trusted session counts, and risk level.
 */
package com.mivetix.core.webdashboard;

public record SecurityStatus(boolean mfaEnabled, int activeSessions, int trustedSessions, String riskLevel) {}
