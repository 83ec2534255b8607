/*
 * A download session covering a number of files and total bytes.
 */
package com.mivetix.core.installationmanager;

public record DownloadSession(String id, int fileCount, long totalBytes) {}
