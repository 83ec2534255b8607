package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for file synchronization over the LAN.
 * Handles file sharing, receiving, and transfer management.
 */
public class FileSyncService {

    private static final Logger log = LoggerFactory.getLogger(FileSyncService.class);

    private final Map<String, TransferJob> transfers = new ConcurrentHashMap<>();
    private final List<TransferJob> transferHistory = new CopyOnWriteArrayList<>();

    /**
     * Shares a file with other devices in a session.
     *
     * @param sessionId the session to share in
     * @param fileName  the file name
     * @param data      the file data
     * @return the created transfer job
     */
    public TransferJob shareFile(String sessionId, String fileName, byte[] data) {
        String id = UUID.randomUUID().toString();
        long size = data == null ? 0 : data.length;
        TransferJob job = new TransferJob(id, sessionId, fileName, size, "completed", Instant.now());
        transfers.put(id, job);
        transferHistory.add(job);
        log.info("File shared: {} - {} ({} bytes)", id, fileName, size);
        return job;
    }

    /**
     * Receives a file by its job ID.
     *
     * @param jobId the transfer job identifier
     * @return the transfer job, or null if not found
     */
    public TransferJob receiveFile(String jobId) {
        return transfers.get(jobId);
    }

    /**
     * Gets the status of a transfer.
     *
     * @param jobId the transfer job identifier
     * @return the transfer status
     */
    public String getTransferStatus(String jobId) {
        TransferJob job = transfers.get(jobId);
        return job == null ? "not_found" : job.status();
    }

    /**
     * Cancels an active transfer.
     *
     * @param jobId the job to cancel
     * @return true if the transfer was cancelled
     */
    public boolean cancelTransfer(String jobId) {
        TransferJob existing = transfers.get(jobId);
        if (existing == null) {
            return false;
        }

        TransferJob cancelled = new TransferJob(
                jobId,
                existing.sessionId(),
                existing.fileName(),
                existing.size(),
                "cancelled",
                existing.createdAt()
        );
        transfers.put(jobId, cancelled);
        transferHistory.replaceAll(j -> j == existing ? cancelled : j);
        log.info("Transfer cancelled: {}", jobId);
        return true;
    }

    /**
     * Gets all active transfers.
     *
     * @return list of active transfer jobs
     */
    public List<TransferJob> getActiveTransfers() {
        return transfers.values().stream()
                .filter(t -> "in_progress".equals(t.status()) || "pending".equals(t.status()))
                .toList();
    }

    /**
     * Gets the transfer history.
     *
     * @return list of all transfer jobs
     */
    public List<TransferJob> getTransferHistory() {
        return List.copyOf(transferHistory);
    }

    /**
     * Returns the internal transfers map.
     *
     * @return the transfers map
     */
    Map<String, TransferJob> getTransfers() {
        return transfers;
    }
}
