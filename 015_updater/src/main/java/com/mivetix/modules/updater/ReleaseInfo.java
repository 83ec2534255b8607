/*
 * Immutable description of one published release, as deserialized from the update server's JSON
 * release list.
 */
package com.mivetix.modules.updater;

import java.time.Instant;

public record ReleaseInfo(
        String version,
        String buildNumber,
        UpdateChannel channel,
        Instant releaseDate,
        String changelog,
        String downloadUrl,
        long fileSize,
        String checksum
) {}
