/*
 * A remote action request: its type, string parameters, current status and creation time.
 */
package com.mivetix.core.ioscompanion;

import java.util.Map;

public record RemoteAction(String id, String type, Map<String, String> params, String status, long createdAt) {
}
