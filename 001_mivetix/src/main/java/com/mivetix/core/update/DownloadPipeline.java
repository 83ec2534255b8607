package com.mivetix.core.update;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadPipeline {

    private static final Logger log = LoggerFactory.getLogger(DownloadPipeline.class);

    public enum DownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }

    private final Map<String, DownloadState> downloads = new ConcurrentHashMap<>();
    private final UpdateStore store;

    public DownloadPipeline(UpdateStore store) {
        this.store = store;
    }

    public boolean startDownload(UpdateComponent component) {
        String id = component.id();
        downloads.put(id, DownloadState.DOWNLOADING);
        log.info("Download started: {}", component.name());

        boolean success = simulateDownload(component);

        if (success) {
            downloads.put(id, DownloadState.COMPLETED);
            log.info("Download completed: {}", component.name());
            return true;
        } else {
            downloads.put(id, DownloadState.FAILED);
            log.warn("Download failed: {}", component.name());
            return false;
        }
    }

    public void pauseDownload(String componentId) {
        downloads.put(componentId, DownloadState.PAUSED);
        log.info("Download paused: {}", componentId);
    }

    public void resumeDownload(String componentId) {
        downloads.put(componentId, DownloadState.DOWNLOADING);
        log.info("Download resumed: {}", componentId);
    }

    public DownloadState state(String componentId) {
        return downloads.get(componentId);
    }

    private boolean simulateDownload(UpdateComponent component) {
        return component.integrityHash() != null && !component.integrityHash().isEmpty();
    }
}
