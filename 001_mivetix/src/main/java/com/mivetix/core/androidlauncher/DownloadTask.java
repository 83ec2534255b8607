package com.mivetix.core.androidlauncher;

/**
 * Progress is a percentage, 100.0 once the whole file is written; totalBytes is the size written.
 */
public record DownloadTask(String id, String url, String destination, String status, double progress,
                           long totalBytes) {
}
