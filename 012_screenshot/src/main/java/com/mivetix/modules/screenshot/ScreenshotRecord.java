/*
 * Immutable description of one stored screenshot; ScreenshotLibrary indexes it by id and searches
 * its worldInfo and serverInfo.
 */
package com.mivetix.modules.screenshot;

import java.time.Instant;

public record ScreenshotRecord(String id, CaptureMode captureMode, String imageFormat,
                               String storagePath, String thumbnailPath, Instant timestamp,
                               String worldInfo, String serverInfo, String profileId, long fileSize) {}
