package com.mivetix.modules.replay;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.replay.ai.AiDirector;
import com.mivetix.modules.replay.audio.AudioTrackManager;
import com.mivetix.modules.replay.browser.ReplayBrowser;
import com.mivetix.modules.replay.camera.CameraPath;
import com.mivetix.modules.replay.camera.CinematicPresets;
import com.mivetix.modules.replay.effects.CinematicEffects;
import com.mivetix.modules.replay.export.ExportSettings;
import com.mivetix.modules.replay.export.ReplayExporter;
import com.mivetix.modules.replay.format.ReplayFileFormat;
import com.mivetix.modules.replay.record.ReplayRecorder;
import com.mivetix.modules.replay.timeline.Timeline;
import com.mivetix.modules.replay.timeline.TimelineEditor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Main entry point for the Replay Studio module.
 *
 * <p>Wires together all subsystems:
 * <ul>
 *   <li>{@link TimelineEditor} — timeline editing</li>
 *   <li>{@link ReplayExporter} — video export</li>
 *   <li>{@link ReplayRecorder} — live .hreplay recording</li>
 *   <li>{@link ReplayBrowser} — replay file browser</li>
 *   <li>{@link AiDirector} — highlight detection</li>
 *   <li>{@link CinematicEffects} — effect stack</li>
 *   <li>{@link AudioTrackManager} — audio tracks</li>
 *   <li>{@link CameraPath} — camera paths</li>
 *   <li>{@link ReplayPerformanceManager} — GPU acceleration and render estimates</li>
 * </ul>
 *
 * <p>All subsystems are created in {@link #onEnable()} and released in {@link #onDisable()}.
 */
public class ReplayModule implements HeroModule {

    // ─── Core subsystems ──────────────────────────────────────────────────────

    private Config moduleConfig;
    private Path dataDir;
    private TimelineEditor editor;
    private ReplayExporter exporter;
    private ReplayFileFormat fileFormat;
    private ReplayRecorder recorder;
    private ReplayBrowser browser;
    private AiDirector aiDirector;
    private CinematicEffects effects;
    private AudioTrackManager audioManager;
    private ReplayPerformanceManager performanceManager;

    // ─── State ────────────────────────────────────────────────────────────────

    private final List<CameraPath> cameraPaths = new ArrayList<>();
    /**
     * Keyed by timeline id. storeTimeline and stopRecording overwrite any entry with the same id.
     */
    private final Map<String, Timeline> storedTimelines = new HashMap<>();
    private boolean isRecording = false;
    private Timeline activeRecording = null;

    // ─── HeroModule interface ─────────────────────────────────────────────────

    @Override
    public String id() {
        return "hero:replay";
    }

    @Override
    public String name() {
        return "Replay Studio";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.REPLAY;
    }

    @Override
    public String description() {
        return "Complete replay studio: recording, timeline editing, camera paths, "
                + "cinematic export, AI highlights, audio, effects";
    }

    @Override
    public void onConfig(Config config) {
        this.moduleConfig = config;
        // Each setting keeps any value already in the config; missing ones get the same fallback
        // values the getters use when no config has been supplied.
        // maxReplaySizeMB and maxReplaySize, and defaultFps and recordFps, are separate keys read
        // by different getters.
        config.set("autoRecord", config.getBoolean("autoRecord", false));
        config.set("maxReplaySizeMB", config.getInt("maxReplaySizeMB", 500));
        config.set("exportQuality", config.getString("exportQuality", "high"));
        config.set("defaultFps", config.getInt("defaultFps", 60));
        config.set("defaultResolution", config.getString("defaultResolution", "1920x1080"));
        config.set("motionBlur", config.getBoolean("motionBlur", true));
        config.set("obsIntegration", config.getBoolean("obsIntegration", false));
        config.set("recordingWarning", config.getBoolean("recordingWarning", true));
        // Replay settings
        config.set("recordEnabled", config.getBoolean("recordEnabled", true));
        config.set("recordFolder", config.getString("recordFolder", "recordings"));
        config.set("recordFps", config.getInt("recordFps", 60));
        config.set("recordEntities", config.getBoolean("recordEntities", true));
        config.set("autoSaveInterval", config.getInt("autoSaveInterval", 6000));
        config.set("maxReplaySize", config.getLong("maxReplaySize", 500L));
        config.set("gpuAcceleration", config.getBoolean("gpuAcceleration", true));
        config.set("backgroundRender", config.getBoolean("backgroundRender", false));
        config.set("aiHighlights", config.getBoolean("aiHighlights", true));
    }

    @Override
    public void onEnable() {
        // Must run first: the recorder's output directory below is derived from dataDir.
        this.dataDir = resolveDataDir();

        // Initialise all subsystems
        this.fileFormat = new ReplayFileFormat();
        // fileFormat is created before the recorder and browser because both take it in their
        // constructors.
        this.recorder = new ReplayRecorder(fileFormat);
        // Fixed "recordings" subfolder, not the recordFolder setting. quickExport looks for
        // .hreplay files in this same folder.
        this.recorder.setOutputDirectory(dataDir.resolve("recordings"));
        this.browser = new ReplayBrowser(fileFormat);
        this.aiDirector = new AiDirector();
        this.effects = new CinematicEffects();
        this.audioManager = new AudioTrackManager();
        this.performanceManager = new ReplayPerformanceManager();
        this.editor = new TimelineEditor();
        this.exporter = new ReplayExporter();

        // Pre-create default camera paths (presets)
        createDefaultPresets();

        // Auto-record if configured
        if (isAutoRecord()) {
            // Auto-record drives the recorder directly, not startRecording(), so isRecording stays
            // false and no timeline is created.
            recorder.startRecording();
        }
    }

    @Override
    public void onDisable() {
        // Stop any active recording
        if (recorder.isActive()) {
            // onEnable must have run first, because recorder is dereferenced without a null check.
            recorder.stopRecording();
        }
        if (isRecording) {
            // Runs before the maps are cleared and editor is nulled. The timeline it stores is
            // then discarded by the clear below.
            stopRecording();
        }

        // Clean up subsystems
        cameraPaths.clear();
        storedTimelines.clear();
        // After this, every subsystem accessor returns null, and the methods that use them throw
        // NullPointerException until onEnable runs again.
        this.editor = null;
        this.exporter = null;
        this.fileFormat = null;
        this.recorder = null;
        this.browser = null;
        this.aiDirector = null;
        this.effects = null;
        this.audioManager = null;
        this.performanceManager = null;
    }

    // ─── Public API: Subsystem Accessors ──────────────────────────────────────

    /**
     * Get the timeline editor for creating and modifying replay timelines.
     */
    public TimelineEditor getEditor() {
        return editor;
    }

    /**
     * Get all available cinematic presets.
     */
    public Map<String, CinematicPresets.Preset> getPresets() {
        // Static presets, available even before onEnable.
        return CinematicPresets.getPresets();
    }

    /**
     * Get the replay exporter.
     */
    public ReplayExporter getExporter() {
        return exporter;
    }

    /**
     * Get the replay recorder for .hreplay recording.
     */
    public ReplayRecorder getRecorder() {
        return recorder;
    }

    /**
     * Get the file format handler.
     */
    public ReplayFileFormat getFileFormat() {
        return fileFormat;
    }

    /**
     * Get the replay file browser.
     */
    public ReplayBrowser getBrowser() {
        return browser;
    }

    /**
     * Get the AI director for highlight detection.
     */
    public AiDirector getAiDirector() {
        return aiDirector;
    }

    /**
     * Get the cinematic effects stack.
     */
    public CinematicEffects getEffects() {
        return effects;
    }

    /**
     * Get the audio track manager.
     */
    public AudioTrackManager getAudioManager() {
        return audioManager;
    }

    /**
     * Get the performance manager for GPU acceleration and render estimates.
     */
    public ReplayPerformanceManager getPerformanceManager() {
        return performanceManager;
    }

    // ─── Camera Path Management ───────────────────────────────────────────────

    /**
     * Create a new camera path with a numbered default name.
     */
    public CameraPath createCameraPath() {
        // The number counts all paths, including the three defaults, so the first user path after
        // enable is "Camera Path 4". Names can repeat: with 4 paths, removing one and creating
        // another yields "Camera Path 4" again.
        CameraPath path = CameraPath.create("Camera Path " + (cameraPaths.size() + 1));
        cameraPaths.add(path);
        return path;
    }

    /**
     * Get all camera paths.
     */
    public List<CameraPath> getCameraPaths() {
        return List.copyOf(cameraPaths);
    }

    /**
     * Remove a camera path by id.
     */
    public boolean removeCameraPath(String pathId) {
        // Returns true if at least one path matched. A null pathId matches nothing.
        return cameraPaths.removeIf(p -> p.getId().equals(pathId));
    }

    // ─── Export API ───────────────────────────────────────────────────────────

    /**
     * Export a timeline with the given settings.
     *
     * @param timelineId the timeline to export (stored or loaded in the editor)
     * @param settings   export settings (format, resolution, fps, quality, etc.)
     * @return a future that completes with the output file path
     */
    public CompletableFuture<Path> export(String timelineId, ExportSettings settings) {
        // Looks in stored timelines first, then in the editor's loaded timeline.
        Timeline timeline = findTimeline(timelineId);
        if (timeline == null) {
            throw new IllegalArgumentException("Timeline not found: " + timelineId);
        }
        // Use the most recent camera path for export, or null
        CameraPath activePath = cameraPaths.isEmpty() ? null : cameraPaths.get(cameraPaths.size() - 1);
        // Throws NullPointerException if called after onDisable, because exporter is null then.
        return exporter.export(timeline, activePath, settings);
    }

    /**
     * Export replay with a quality preset.
     * If a timeline exists for the replay, export it and wait for the result; otherwise,
     * if a recording file exists, create a quick export directory.
     *
     * @param replayId the replay to export (timeline id or recording file name)
     * @param quality  quality preset: "low", "medium", "high", "ultra", "lossless"
     * @return the output path
     */
    public Path quickExport(String replayId, String quality) {
        // A null quality throws NullPointerException. Unrecognised names fall back to HIGH,
        // matching the exportQuality default.
        ExportSettings.Quality q = switch (quality.toLowerCase()) {
            case "low" -> ExportSettings.Quality.LOW;
            case "medium" -> ExportSettings.Quality.MEDIUM;
            case "high" -> ExportSettings.Quality.HIGH;
            case "ultra" -> ExportSettings.Quality.ULTRA;
            case "lossless" -> ExportSettings.Quality.LOSSLESS;
            default -> ExportSettings.Quality.HIGH;
        };
        // Resolution is always FHD here; the defaultResolution setting is not consulted.
        ExportSettings settings = ExportSettings.preset(
                ExportSettings.Resolution.FHD, getDefaultFps(), q);
        settings.setOutputPath(dataDir.resolve("exports").toString());
        // Try to find an existing timeline
        Timeline timeline = findTimeline(replayId);
        if (timeline != null) {
            try {
                // Blocks the caller until the export future completes. Any failure, including
                // interruption, is rethrown as RuntimeException.
                return exporter.export(timeline,
                        cameraPaths.isEmpty() ? null : cameraPaths.get(cameraPaths.size() - 1), settings).get();
            } catch (Exception e) {
                throw new RuntimeException("Quick export failed: " + e.getMessage(), e);
            }
        }
        // If no timeline, stop an active recording or look up the recording file
        Path recordingFile = recorder.isActive() ? recorder.stopRecording()
                : dataDir.resolve("recordings").resolve(replayId + ".hreplay");
        if (recordingFile != null && Files.exists(recordingFile)) {
            try {
                // Returns a new empty directory such as exports/quick_<millis>, not a file as in
                // the timeline branch above. Nothing is written into it here.
                Path exportDir = dataDir.resolve("exports").resolve("quick_" + System.currentTimeMillis());
                Files.createDirectories(exportDir);
                return exportDir;
            } catch (Exception e) {
                throw new RuntimeException("Quick export failed: " + e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("No replay found with id: " + replayId);
    }

    // ─── Recording API ────────────────────────────────────────────────────────

    /**
     * Start recording a replay with the module's configured settings.
     */
    public void startRecording() {
        // A second call while recording is a no-op and keeps the first timeline.
        if (isRecording) return;
        int fps = moduleConfig != null ? moduleConfig.getInt("defaultFps", 60) : 60;
        // Frame rate comes from defaultFps, not recordFps.
        activeRecording = Timeline.create("Recording " + System.currentTimeMillis(), 0, fps);
        isRecording = true;
    }

    /**
     * Stop the current recording and store the timeline.
     */
    public void stopRecording() {
        // No-op unless a recording started through startRecording() is in progress.
        if (isRecording && activeRecording != null) {
            isRecording = false;
            storedTimelines.put(activeRecording.getId(), activeRecording);
            // The recording is loaded only into an empty editor, so a timeline already being
            // edited is never replaced.
            if (editor != null && !editor.hasTimeline()) {
                editor.load(activeRecording);
            }
            activeRecording = null;
        }
    }

    /**
     * Check if currently recording.
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Get the currently active recording timeline.
     */
    public Timeline getActiveRecording() {
        return activeRecording;
    }

    // ─── Timeline Storage ─────────────────────────────────────────────────────

    /**
     * Store a timeline for later retrieval or export.
     */
    public void storeTimeline(Timeline timeline) {
        storedTimelines.put(timeline.getId(), timeline);
    }

    /**
     * Get a stored timeline by its id.
     */
    public Timeline getTimeline(String id) {
        return storedTimelines.get(id);
    }

    /**
     * Get all stored timelines.
     */
    public List<Timeline> getStoredTimelines() {
        return List.copyOf(storedTimelines.values());
    }

    /**
     * Delete a stored timeline.
     */
    public boolean deleteTimeline(String id) {
        return storedTimelines.remove(id) != null;
    }

    // ─── Configuration API ────────────────────────────────────────────────────

    /**
     * Get the configured maximum replay size in MB.
     */
    public int getMaxReplaySizeMB() {
        return moduleConfig != null ? moduleConfig.getInt("maxReplaySizeMB", 500) : 500;
    }

    /**
     * Get the configured export quality.
     */
    public String getExportQuality() {
        return moduleConfig != null ? moduleConfig.getString("exportQuality", "high") : "high";
    }

    /**
     * Get the default recording FPS.
     */
    public int getDefaultFps() {
        return moduleConfig != null ? moduleConfig.getInt("defaultFps", 60) : 60;
    }

    /**
     * Get the default resolution setting.
     */
    public String getDefaultResolution() {
        return moduleConfig != null ? moduleConfig.getString("defaultResolution", "1920x1080") : "1920x1080";
    }

    /**
     * Check if motion blur is enabled in the module config.
     */
    public boolean isMotionBlurEnabled() {
        // With no config, every boolean getter returns false, even those whose configured default
        // is true.
        return moduleConfig != null && moduleConfig.getBoolean("motionBlur", true);
    }

    /**
     * Check if OBS integration is enabled.
     */
    public boolean isObsIntegrationEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("obsIntegration", false);
    }

    /**
     * Check if the recording warning is enabled.
     */
    public boolean isRecordingWarningEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("recordingWarning", true);
    }

    /**
     * Check if auto-record is enabled.
     */
    public boolean isAutoRecord() {
        return moduleConfig != null && moduleConfig.getBoolean("autoRecord", false);
    }

    /**
     * Check if replay recording is enabled.
     */
    public boolean isRecordEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("recordEnabled", true);
    }

    /**
     * Check if GPU acceleration is enabled.
     */
    public boolean isGpuAccelerationEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("gpuAcceleration", true);
    }

    /**
     * Check if background rendering is enabled.
     */
    public boolean isBackgroundRenderEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("backgroundRender", false);
    }

    /**
     * Check if AI highlight detection is enabled.
     */
    public boolean isAiHighlightsEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("aiHighlights", true);
    }

    /**
     * Get the recording folder name.
     */
    public String getRecordFolderName() {
        return moduleConfig != null ? moduleConfig.getString("recordFolder", "recordings") : "recordings";
    }

    /**
     * Get the recording FPS.
     */
    public int getRecordFps() {
        return moduleConfig != null ? moduleConfig.getInt("recordFps", 60) : 60;
    }

    /**
     * Check if entities should be recorded.
     */
    public boolean isRecordEntities() {
        return moduleConfig != null && moduleConfig.getBoolean("recordEntities", true);
    }

    /**
     * Get the auto-save interval.
     */
    public int getAutoSaveInterval() {
        return moduleConfig != null ? moduleConfig.getInt("autoSaveInterval", 6000) : 6000;
    }

    /**
     * Get the max replay size.
     */
    public long getMaxReplaySize() {
        // Separate key from maxReplaySizeMB, and read as a long.
        return moduleConfig != null ? moduleConfig.getLong("maxReplaySize", 500L) : 500L;
    }

    // ─── Browser API ───────────────────────────────────────────────────────────

    /**
     * Scan a directory for replay files and add to browser catalogue.
     */
    public void scanReplayDirectory(Path dir) {
        browser.scanDirectory(dir);
    }

    // ─── AI Director API ───────────────────────────────────────────────────────

    /**
     * Get AI-detected highlights for a replay file.
     */
    public List<AiDirector.Highlight> generateAiHighlights(ReplayFileFormat.ReplayFile replayFile) {
        return aiDirector.detectHighlights(replayFile);
    }

    /**
     * Apply a cinematic effect preset by name.
     */
    public void applyEffectPreset(String presetName) {
        effects.applyConfig(effects.getPreset(presetName));
    }

    // ─── Internal Helpers ──────────────────────────────────────────────────────

    private void createDefaultPresets() {
        // Pre-create a few useful default camera paths from presets
        CameraPath orbit = CinematicPresets.ORBIT(0, 64, 0, 10, 1.5);
        CameraPath track = CinematicPresets.TRACK(0, 64, 0, 5);
        CameraPath panning = CinematicPresets.PANNING(-10, 70, 10, 10, 65, -10, 4);
        cameraPaths.add(orbit);
        cameraPaths.add(track);
        cameraPaths.add(panning);
    }

    /**
     * Find a timeline by its id in the stored timelines or the editor.
     */
    private Timeline findTimeline(String id) {
        // A stored timeline takes precedence over an editor timeline with the same id.
        Timeline found = storedTimelines.get(id);
        // Falls back to the timeline currently loaded in the editor. A null id matches nothing.
        if (found == null && editor != null && editor.hasTimeline()
                && editor.getTimeline().getId().equals(id)) {
            found = editor.getTimeline();
        }
        return found;
    }

    /**
     * Resolve the data directory for module asset storage.
     */
    private Path resolveDataDir() {
        String userHome = System.getProperty("user.home");
        Path base = Path.of(userHome, ".mivetix", "modules", "replay");
        try {
            // Failure is only printed to stderr. The path is still returned, so later writes under
            // it can fail.
            Files.createDirectories(base);
        } catch (IOException e) {
            System.err.println("ReplayModule: Failed to create data directory: " + e.getMessage());
        }
        return base;
    }
}
