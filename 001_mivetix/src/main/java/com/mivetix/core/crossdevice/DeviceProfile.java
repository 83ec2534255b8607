/*
 * A user's device profile: platform, string settings and creation time.
 */
package com.mivetix.core.crossdevice;

import java.util.Map;

public record DeviceProfile(String id, String userId, String platform, Map<String, String> settings,
                            long createdAt) {
}
