package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shader preview management.
 */
public class ShaderPreviewManager {
    private static final Logger log = LoggerFactory.getLogger(ShaderPreviewManager.class);

    /**
     * A set, so starting twice leaves one entry and a single stop ends it.
     */
    private final Set<String> previews = ConcurrentHashMap.newKeySet();
    /**
     * Any string is accepted, with no check against known levels.
     */
    private String quality = "medium";

    /**
     * Start preview for a shader.
     *
     * @param shaderId the shader identifier
     */
    public void startPreview(String shaderId) {
        previews.add(shaderId);
        log.info("Preview started for shader: {}", shaderId);
    }

    /**
     * Stop preview for a shader.
     *
     * @param shaderId the shader identifier
     */
    public void stopPreview(String shaderId) {
        previews.remove(shaderId);
        log.info("Preview stopped for shader: {}", shaderId);
    }

    /**
     * Check if shader is currently being previewed.
     *
     * @param shaderId the shader identifier
     * @return true if previewing
     */
    public boolean isPreviewing(String shaderId) {
        return previews.contains(shaderId);
    }

    /**
     * Capture a frame with the shader active.
     *
     * @param shaderId the shader identifier
     * @return preview frame
     */
    public PreviewFrame captureFrame(String shaderId) {
        // Capture does not require an active preview and ignores the quality setting. Dimensions
        // are always 1920x1080.
        byte[] data = new byte[]{0, 0, 0, 0}; // Simulated frame data
        PreviewFrame frame = new PreviewFrame(shaderId, data, 1920, 1080, System.currentTimeMillis());
        log.info("Frame captured for shader: {}", shaderId);
        return frame;
    }

    /**
     * Get all active previews.
     *
     * @return set of shader IDs being previewed
     */
    public Set<String> activePreviews() {
        // Immutable snapshot. Later start or stop calls do not change it.
        return Set.copyOf(previews);
    }

    /**
     * Set preview quality.
     *
     * @param quality the preview quality
     */
    public void setPreviewQuality(String quality) {
        this.quality = quality;
        log.info("Preview quality set to: {}", quality);
    }

    /**
     * Get current preview quality.
     *
     * @return quality setting
     */
    public String previewQuality() {
        return quality;
    }
}
