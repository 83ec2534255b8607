/*
 * A file transfer within a session: the file name, size, status and creation time.
 */
package com.mivetix.core.lan;

import java.time.Instant;

public record TransferJob(String jobId, String sessionId, String fileName, long size, String status,
                          Instant createdAt) {
}
