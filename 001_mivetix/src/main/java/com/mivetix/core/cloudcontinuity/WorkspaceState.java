/*
 * A user's workspace, held as string maps of open projects, pending operations, feature flags and
 * entitlements, plus a notification cursor.
 */
package com.mivetix.core.cloudcontinuity;

import java.util.Map;

public record WorkspaceState(String userId, Map<String, String> openProjects, Map<String, String> pendingOps,
                             String notificationCursor, Map<String, String> featureFlags,
                             Map<String, String> entitlements) {}
