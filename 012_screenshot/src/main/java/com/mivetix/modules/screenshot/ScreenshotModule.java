/*
 * Plugs the screenshot studio into the module system: onConfig stores the config and writes back
 * defaults, onEnable builds the capture service, gallery, editor, AI assistant, exporter and
 * metadata collector under a data directory in the user's home, and onDisable shuts capture down,
 * saves the gallery and drops every component. The capture methods use those components directly,
 * so they must run between onEnable and onDisable. Each capture takes a shot with a config,
 * returns a copy tagged with the collector's world and coordinates, and may scan the capture
 * folder into the gallery, attaching the collector's metadata map to the new entry.
 */
package com.mivetix.modules.screenshot;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.screenshot.ai.AiCompositionAssistant;
import com.mivetix.modules.screenshot.capture.ScreenshotCapture;
import com.mivetix.modules.screenshot.edit.ImageEditor;
import com.mivetix.modules.screenshot.export.ExportManager;
import com.mivetix.modules.screenshot.gallery.GalleryManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ScreenshotModule implements HeroModule {

    /**
     * Null until onConfig runs; until then every config getter returns its hard-coded default.
     */
    private Config moduleConfig;
    private Path dataDir;
    private ScreenshotCapture capture;
    private GalleryManager gallery;
    private ImageEditor editor;
    private AiCompositionAssistant ai;
    private ExportManager exportManager;
    private MetadataCollector metadataCollector;

    @Override public String id() { return "hero:screenshot"; }
    @Override public String name() { return "Screenshot Studio"; }
    @Override public String version() { return "1.0.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.UI; }
    @Override public String description() {
        return "Full screenshot studio: capture, gallery, editing, AI composition, metadata collection, and export";
    }

    /**
     * Every call writes these keys back, keeping stored values and filling defaults where missing.
     * defaultResolution is never set, so its getter falls back to "1920x1080".
     */
    @Override
    public void onConfig(Config config) {
        this.moduleConfig = config;
        config.set("captureFormat", config.getString("captureFormat", "PNG"));
        config.set("defaultQuality", config.getInt("defaultQuality", 90));
        config.set("captureDir", config.getString("captureDir", "screenshots"));
        config.set("hudVisible", config.getBoolean("hudVisible", true));
        config.set("burstCount", config.getInt("burstCount", 3));
        config.set("burstIntervalMs", config.getInt("burstIntervalMs", 500));
        config.set("autoOrganize", config.getBoolean("autoOrganize", true));
        config.set("cloudSync", config.getBoolean("cloudSync", false));
        config.set("aiTaggingEnabled", config.getBoolean("aiTaggingEnabled", true));
    }

    @Override
    public void onEnable() {
        // Order matters: dataDir is needed to resolve the capture, gallery and export paths, and
        // the gallery must exist before the editor, AI assistant and exporter, which all share
        // that one instance.
        this.dataDir = resolveDataDir();
        Path captureDir = dataDir.resolve(getCaptureDirName());
        this.capture = new ScreenshotCapture(captureDir);
        this.gallery = new GalleryManager(dataDir.resolve("gallery"));
        this.editor = new ImageEditor(gallery);
        this.ai = new AiCompositionAssistant(gallery);
        this.exportManager = new ExportManager(gallery, dataDir.resolve("exports"));
        this.metadataCollector = new MetadataCollector();

        // With autoOrganize on, shots already in the capture folder are scanned into the gallery
        // at start-up.
        if (isAutoOrganize()) {
            gallery.scanDirectory(captureDir);
        }
    }

    @Override
    public void onDisable() {
        // Capture is shut down before the gallery is saved; once the fields are nulled, capture
        // calls before the next onEnable throw NullPointerException.
        if (capture != null) capture.shutdown();
        if (gallery != null) gallery.save();
        this.capture = null;
        this.gallery = null;
        this.editor = null;
        this.ai = null;
        this.exportManager = null;
        this.metadataCollector = null;
    }

    // -- Capture API --

    /**
     * Full capture with current config.
     */
    public ScreenshotCapture.Screenshot capture() {
        // Only this method builds its config from the module settings (resolution, format, HUD
        // flag, burst count); the other capture methods use fixed presets.
        ScreenshotCapture.CaptureConfig config = new ScreenshotCapture.CaptureConfig(
            ScreenshotCapture.Resolution.fromString(getDefaultResolution()),
            getCaptureFormat(),
            isHudVisible(),
            0,
            getBurstCount(),
            ScreenshotCapture.CaptureMode.STANDARD
        );
        ScreenshotCapture.Screenshot shot = capture.capture(config);
        // The returned copy carries world and coordinates; the gallery receives the original shot
        // and gets its metadata through addToGallery instead.
        ScreenshotCapture.Screenshot withMeta = shot.withWorld(metadataCollector.collect().world())
                .withCoordinates(metadataCollector.getPlayerX(), metadataCollector.getPlayerY(), metadataCollector.getPlayerZ());

        if (isAutoOrganize()) {
            addToGallery(shot);
        }
        return withMeta;
    }

    /**
     * Quick capture with standard preset.
     */
    public ScreenshotCapture.Screenshot quickCapture() {
        // Unlike the other capture methods, this one adds to the gallery whether or not
        // autoOrganize is on.
        ScreenshotCapture.CaptureConfig config = ScreenshotCapture.CaptureConfig.standard();
        ScreenshotCapture.Screenshot shot = capture.capture(config);
        ScreenshotCapture.Screenshot withMeta = shot.withWorld(metadataCollector.collect().world())
                .withCoordinates(metadataCollector.getPlayerX(), metadataCollector.getPlayerY(), metadataCollector.getPlayerZ());

        addToGallery(shot);

        if (isAiTaggingEnabled()) {
            // Auto-tag the new screenshot
            List<GalleryManager.ScreenshotEntry> entries = gallery.scanDirectory(dataDir.resolve(getCaptureDirName()));
            for (GalleryManager.ScreenshotEntry e : entries) {
                // Rescans the capture folder after addToGallery has already done so, matches on
                // the shot's path string as returned, and tags only the first matching entry.
                if (e.filePath().equals(shot.path().toString())) {
                    ai.autoTag(e.id());
                    break;
                }
            }
        }
        return withMeta;
    }

    /**
     * Capture with cinematic settings.
     */
    public ScreenshotCapture.Screenshot captureCinematic() {
        // Cinematic and HUD-hidden captures honour autoOrganize the same way capture() does.
        ScreenshotCapture.CaptureConfig config = ScreenshotCapture.CaptureConfig.cinematic();
        ScreenshotCapture.Screenshot shot = capture.capture(config);
        ScreenshotCapture.Screenshot withMeta = shot.withWorld(metadataCollector.collect().world())
                .withCoordinates(metadataCollector.getPlayerX(), metadataCollector.getPlayerY(), metadataCollector.getPlayerZ());

        if (isAutoOrganize()) {
            addToGallery(shot);
        }
        return withMeta;
    }

    /**
     * Capture with HUD hidden.
     */
    public ScreenshotCapture.Screenshot captureHudHidden() {
        ScreenshotCapture.CaptureConfig config = ScreenshotCapture.CaptureConfig.hudHidden();
        ScreenshotCapture.Screenshot shot = capture.capture(config);
        ScreenshotCapture.Screenshot withMeta = shot.withWorld(metadataCollector.collect().world())
                .withCoordinates(metadataCollector.getPlayerX(), metadataCollector.getPlayerY(), metadataCollector.getPlayerZ());

        if (isAutoOrganize()) {
            addToGallery(shot);
        }
        return withMeta;
    }

    // -- Accessors --

    public GalleryManager getGallery() { return gallery; }
    public ImageEditor getEditor() { return editor; }
    public AiCompositionAssistant getAi() { return ai; }
    public ExportManager getExportManager() { return exportManager; }
    public ScreenshotCapture getCapture() { return capture; }
    public MetadataCollector getMetadataCollector() { return metadataCollector; }
    public Path getDataDir() { return dataDir; }

    // -- Config --

    public ScreenshotCapture.ImageFormat getCaptureFormat() {
        String fmt = moduleConfig != null ? moduleConfig.getString("captureFormat", "PNG") : "PNG";
        // Before onConfig this is "PNG"; the stored string is uppercased before valueOf, so "png"
        // works, but a name that is no ImageFormat constant throws IllegalArgumentException.
        return ScreenshotCapture.ImageFormat.valueOf(fmt.toUpperCase());
    }

    public int getDefaultQuality() {
        return moduleConfig != null ? moduleConfig.getInt("defaultQuality", 90) : 90;
    }

    public String getCaptureDirName() {
        return moduleConfig != null ? moduleConfig.getString("captureDir", "screenshots") : "screenshots";
    }

    public Path getCaptureDir() {
        // Throws NullPointerException before onEnable, since dataDir is still null.
        return dataDir.resolve(getCaptureDirName());
    }

    public String getDefaultResolution() {
        return moduleConfig != null ? moduleConfig.getString("defaultResolution", "1920x1080") : "1920x1080";
    }

    public boolean isHudVisible() {
        // With no config yet, HUD visibility, auto-organize and AI tagging count as on, and cloud
        // sync as off.
        return moduleConfig == null || moduleConfig.getBoolean("hudVisible", true);
    }

    public int getBurstCount() {
        return moduleConfig != null ? moduleConfig.getInt("burstCount", 3) : 3;
    }

    public int getBurstIntervalMs() {
        return moduleConfig != null ? moduleConfig.getInt("burstIntervalMs", 500) : 500;
    }

    public boolean isAutoOrganize() {
        return moduleConfig == null || moduleConfig.getBoolean("autoOrganize", true);
    }

    public boolean isCloudSync() {
        return moduleConfig != null && moduleConfig.getBoolean("cloudSync", false);
    }

    public boolean isAiTaggingEnabled() {
        return moduleConfig == null || moduleConfig.getBoolean("aiTaggingEnabled", true);
    }

    public void setHudVisible(boolean visible) {
        // Before onConfig these setters do nothing, so the change is lost.
        if (moduleConfig != null) moduleConfig.set("hudVisible", visible);
    }

    public void setCaptureFormat(ScreenshotCapture.ImageFormat format) {
        // Stores the constant name, which getCaptureFormat reads back through valueOf.
        if (moduleConfig != null) moduleConfig.set("captureFormat", format.name());
    }

    // -- Private --

    /**
     * Scans the capture folder into the gallery and gives the new shot's entry the metadata the
     * collector holds (world, dimension, biome, position, time, packs, shaders).
     */
    private void addToGallery(ScreenshotCapture.Screenshot shot) {
        // Compared as an absolute path string, so an entry matches only if the gallery stores its
        // file path in that same form.
        String path = shot.path().toAbsolutePath().toString();
        for (GalleryManager.ScreenshotEntry e : gallery.scanDirectory(getCaptureDir())) {
            if (e.filePath().equals(path)) {
                // putAll overwrites keys the entry already had with the collector's current
                // values, all strings as toMap produces them; every entry with an equal path is
                // updated, not just the first.
                e.metadata().putAll(metadataCollector.toMap());
                gallery.updateEntry(e.id(), e);
            }
        }
    }

    private Path resolveDataDir() {
        String userHome = System.getProperty("user.home");
        // Data lives under the user's home at .mivetix/modules/screenshot, and captureDir is
        // resolved against it.
        Path base = Path.of(userHome, ".mivetix", "modules", "screenshot");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            // On failure the error goes to standard error and the path is still returned, so later
            // file work under it may fail.
            System.err.println("ScreenshotModule: Failed to create data directory: " + e.getMessage());
        }
        return base;
    }
}
