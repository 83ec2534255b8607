/*
 * One file download from url to destination, with status and byte progress.
 */
package com.mivetix.core.installationmanager;

public record DownloadSegment(String url, String destination, String status, long downloadedBytes, long totalBytes) {}
