/*
 * Keeps a concurrent set of project ids that have a preview running. start and stop add and remove
 * ids, while isPreviewing and activePreviews read the set. captureScreenshot does not consult that
 * set and returns a fixed three-byte payload stamped with the current time.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PreviewManager {
    private static final Logger log = LoggerFactory.getLogger(PreviewManager.class);
    private final Set<String> activePreviews = ConcurrentHashMap.newKeySet();

    public void startPreview(String projectId) {
        // Set semantics apply: starting twice leaves one entry, and one stop clears it.
        activePreviews.add(projectId);
        log.info("Preview started: {}", projectId);
    }

    public void stopPreview(String projectId) {
        activePreviews.remove(projectId);
        log.info("Preview stopped: {}", projectId);
    }

    public boolean isPreviewing(String projectId) {
        return activePreviews.contains(projectId);
    }

    public ScreenshotData captureScreenshot(String projectId) {
        // The content is the same on every call, independent of project or preview state.
        byte[] data = new byte[]{(byte) 'P', (byte) 'N', (byte) 'G'};
        ScreenshotData screenshot = new ScreenshotData(projectId, data, System.currentTimeMillis());
        log.info("Screenshot captured for: {}", projectId);
        return screenshot;
    }

    public Set<String> activePreviews() {
        // Returns a snapshot copy, so later start or stop calls do not change it.
        return Set.copyOf(activePreviews);
    }

    public record ScreenshotData(String projectId, byte[] data, long timestamp) {}
}
