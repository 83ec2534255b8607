/*
 * Writes a replay export folder on a background task: a timestamped directory under the configured
 * output path gets export_info.json, timeline.json, camera_path.json when a camera path is given,
 * frames/frame_list.txt and a manifest.json listing those files, all as hand-built JSON or
 * key=value text encoded in UTF-8. export() runs these writers in a fixed order and calls
 * updateProgress after each one, which records a fraction from 0.05 up to 1.0 and stops the task
 * once cancelExport() has set the shared flag. The progress value, the cancel flag and the current
 * output directory are instance state that other threads read through the getters, and each call
 * to export() resets progress and the flag. Failures show up as an exceptional completion of the
 * returned future rather than as checked exceptions.
 */
package com.mivetix.modules.replay.export;

import com.mivetix.modules.replay.camera.CameraPath;
import com.mivetix.modules.replay.timeline.Timeline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Exports a timeline with its settings. The frames are drawn by the game's renderer, which belongs
 * to the host: an export writes the settings, timeline, camera path and the list of frames to
 * draw (frames/frame_list.txt), not the frames themselves.
 */
public class ReplayExporter {

    /**
     * Last fraction set by updateProgress, from 0.0 to 1.0 over a run; it is atomic so a thread
     * polling getProgress sees values written by the export task.
     */
    private final AtomicReference<Double> progress = new AtomicReference<>(0.0);
    /**
     * Set by cancelExport and polled by updateProgress and the frame loop; export() clears it
     * first, so a cancel request made before export() is called does not affect that export.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set once the export directory exists and not cleared when a new export starts, so until then
     * it still returns the previous run's directory, or null if no export has run.
     */
    private final AtomicReference<Path> currentOutputDir = new AtomicReference<>(null);

    /**
     * Returns at once: supplyAsync with no executor runs the work on the common ForkJoinPool, and
     * the future yields the export directory. Cancellation or a wrapped IOException completes it
     * exceptionally, with the RuntimeException inside a CompletionException.
     */
    public CompletableFuture<Path> export(Timeline timeline, CameraPath cameraPath, ExportSettings settings) {
        // These resets run on the caller's thread before the task is queued, so getProgress reads
        // 0.0 as soon as export() returns.
        cancelled.set(false);
        progress.set(0.0);

        return CompletableFuture.supplyAsync(() -> {
            try {
                Path outputDir = Path.of(settings.getOutputPath());
                // The name ends in the current epoch milliseconds; createDirectories also creates
                // missing parents and does not fail if the directory already exists.
                Path exportDir = outputDir.resolve("replay_export_" + System.currentTimeMillis());
                Files.createDirectories(exportDir);
                currentOutputDir.set(exportDir);

                // Each checkpoint is also a cancellation point: a cancel request takes effect at
                // the next one, and files already written stay on disk.
                updateProgress(0.05);

                // Create frames subdirectory
                Path framesDir = exportDir.resolve("frames");
                Files.createDirectories(framesDir);

                updateProgress(0.1);

                // Write export info JSON
                writeExportInfo(exportDir, timeline, cameraPath, settings);

                updateProgress(0.3);

                // Write timeline data
                writeTimelineJson(exportDir, timeline);

                updateProgress(0.5);

                // Write camera path data
                writeCameraPathJson(exportDir, cameraPath);

                updateProgress(0.7);

                // Steps through the frames and writes the frame list
                simulateFrameGeneration(framesDir, timeline, settings);

                updateProgress(0.9);

                // Generate final manifest
                byte[] manifestBytes = generateManifest(timeline, cameraPath, settings);
                // Files.write with no options creates the file or truncates an existing one.
                Files.write(exportDir.resolve("manifest.json"), manifestBytes);

                updateProgress(1.0);
                return exportDir;
            } catch (IOException e) {
                // The message and cause are kept, so callers reach the IOException through
                // getCause of the wrapped exception.
                throw new RuntimeException("Export failed: " + e.getMessage(), e);
            }
        });
    }

    public double getProgress() {
        return progress.get();
    }

    /**
     * Ignores the timeline and multiplies a fixed frame count by the per-frame size, for example
     * 500,000 bytes per frame gives 1,800,000,000; the product is computed as a long.
     */
    public long getEstimatedSize(ExportSettings settings) {
        long bytesPerFrame = settings.estimateFrameSizeBytes();
        // Fixed frame count used for the estimate
        int estimatedFrames = 3600;
        return bytesPerFrame * estimatedFrames;
    }

    public void cancelExport() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public Path getCurrentOutputDir() {
        return currentOutputDir.get();
    }

    /**
     * Returns the list of supported export format labels.
     */
    public List<String> getExportFormats() {
        return List.of(
                "MP4 (H.264)",
                "MP4 (H.265/HEVC)",
                "GIF (Animated)",
                "WEBM (VP9)",
                "PNG Sequence (ZIP)",
                "Blender (.blend)"
        );
    }

    /**
     * Progress is stored before the check, so a cancelled run keeps the value of the checkpoint
     * where it stopped.
     */
    private void updateProgress(double value) {
        progress.set(value);
        if (cancelled.get()) {
            throw new RuntimeException("Export cancelled by user");
        }
    }

    /**
     * Free-text names pass through escapeJson; ids, numbers, booleans and enum names are appended
     * in their string form without escaping.
     */
    private void writeExportInfo(Path dir, Timeline timeline, CameraPath cameraPath, ExportSettings settings) throws IOException {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"version\": \"1.0\",\n");
        json.append("  \"export_time\": \"").append(Instant.now().toString()).append("\",\n");
        json.append("  \"settings\": {\n");
        json.append("    \"resolution\": \"").append(settings.getResolution().getLabel()).append("\",\n");
        json.append("    \"fps\": ").append(settings.getFps()).append(",\n");
        json.append("    \"quality\": \"").append(settings.getQuality().name()).append("\",\n");
        json.append("    \"format\": \"").append(settings.getFormat().name()).append("\",\n");
        json.append("    \"motion_blur\": ").append(settings.isMotionBlur()).append(",\n");
        json.append("    \"crf\": ").append(settings.getCrf()).append(",\n");
        json.append("    \"codec\": \"").append(settings.getCodec()).append("\",\n");
        json.append("    \"estimated_size_bytes\": ").append(getEstimatedSize(settings)).append("\n");
        json.append("  },\n");
        json.append("  \"source\": {\n");
        json.append("    \"timeline_id\": \"").append(timeline.getId()).append("\",\n");
        json.append("    \"timeline_name\": \"").append(escapeJson(timeline.getName())).append("\",\n");
        json.append("    \"total_frames\": ").append(timeline.getTotalFrames()).append(",\n");
        json.append("    \"duration_seconds\": ").append(timeline.getDurationSeconds()).append(",\n");
        // Without a camera path, both camera fields hold the literal "none" rather than null.
        json.append("    \"camera_path_id\": \"").append(cameraPath != null ? cameraPath.getId() : "none").append("\",\n");
        json.append("    \"camera_path_name\": \"").append(cameraPath != null ? escapeJson(cameraPath.getName()) : "none").append("\"\n");
        json.append("  }\n");
        json.append("}\n");

        Files.write(dir.resolve("export_info.json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void writeTimelineJson(Path dir, Timeline timeline) throws IOException {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"id\": \"").append(timeline.getId()).append("\",\n");
        json.append("  \"name\": \"").append(escapeJson(timeline.getName())).append("\",\n");
        json.append("  \"duration_frames\": ").append(timeline.getDurationFrames()).append(",\n");
        json.append("  \"fps\": ").append(timeline.getFps()).append(",\n");
        json.append("  \"resolution\": \"").append(timeline.getResolution()).append("\",\n");
        json.append("  \"total_frames\": ").append(timeline.getTotalFrames()).append(",\n");
        json.append("  \"duration_seconds\": ").append(timeline.getDurationSeconds()).append(",\n");
        json.append("  \"segments\": [\n");

        // The loop adds a comma after every element but the last so the array stays valid JSON; an
        // empty list produces an empty array.
        List<Timeline.TimelineSegment> segments = timeline.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            Timeline.TimelineSegment seg = segments.get(i);
            json.append("    {\n");
            json.append("      \"id\": \"").append(seg.getId()).append("\",\n");
            json.append("      \"start_frame\": ").append(seg.getStartFrame()).append(",\n");
            json.append("      \"end_frame\": ").append(seg.getEndFrame()).append(",\n");
            json.append("      \"type\": \"").append(seg.getType().name()).append("\",\n");
            json.append("      \"speed\": ").append(seg.getSpeed()).append(",\n");
            json.append("      \"label\": \"").append(escapeJson(seg.getLabel())).append("\",\n");
            json.append("      \"enabled\": ").append(seg.isEnabled()).append("\n");
            json.append("    }");
            if (i < segments.size() - 1) {
                json.append(",");
            }
            json.append("\n");
        }

        json.append("  ]\n");
        json.append("}\n");

        Files.write(dir.resolve("timeline.json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void writeCameraPathJson(Path dir, CameraPath cameraPath) throws IOException {
        // No camera path means no camera_path.json; generateManifest leaves it out of the file
        // list in the same case.
        if (cameraPath == null) return;

        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"id\": \"").append(cameraPath.getId()).append("\",\n");
        json.append("  \"name\": \"").append(escapeJson(cameraPath.getName())).append("\",\n");
        json.append("  \"duration\": ").append(cameraPath.getDuration()).append(",\n");
        json.append("  \"loop\": ").append(cameraPath.isLoop()).append(",\n");
        json.append("  \"total_keyframes\": ").append(cameraPath.totalKeyframes()).append(",\n");
        json.append("  \"keyframes\": [\n");

        List<CameraPath.CameraKeyframe> keyframes = cameraPath.getKeyframes();
        for (int i = 0; i < keyframes.size(); i++) {
            CameraPath.CameraKeyframe kf = keyframes.get(i);
            json.append("    {\n");
            json.append("      \"frame\": ").append(kf.getFrame()).append(",\n");
            json.append("      \"position\": { \"x\": ").append(kf.getPosX())
                    .append(", \"y\": ").append(kf.getPosY())
                    .append(", \"z\": ").append(kf.getPosZ()).append(" },\n");
            json.append("      \"look_at\": { \"x\": ").append(kf.getLookAtX())
                    .append(", \"y\": ").append(kf.getLookAtY())
                    .append(", \"z\": ").append(kf.getLookAtZ()).append(" },\n");
            json.append("      \"fov\": ").append(kf.getFov()).append(",\n");
            json.append("      \"roll\": ").append(kf.getRoll()).append(",\n");
            json.append("      \"easing\": \"").append(kf.getEasing().name()).append("\"\n");
            json.append("    }");
            if (i < keyframes.size() - 1) {
                json.append(",");
            }
            json.append("\n");
        }

        json.append("  ]\n");
        json.append("}\n");

        Files.write(dir.resolve("camera_path.json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The loop writes nothing; it only moves progress from 0.7 toward 0.9 before the frame list is
     * written.
     */
    private void simulateFrameGeneration(Path framesDir, Timeline timeline, ExportSettings settings) throws IOException {
        // Reports progress frame by frame; the frames themselves are the host renderer's.

        int totalFrames = timeline.getTotalFrames();
        // For 250 frames reportEvery is 25, giving 11 reports at frames 0, 25, …, 250 and progress
        // 0.70, 0.72, …, 0.90; below 10 frames the integer division gives 0, so the max makes
        // every frame report.
        int reportEvery = Math.max(1, totalFrames / 10);
        double baseProgress = 0.7;
        double progressRange = 0.2;

        // The bound is inclusive so the final frame reports pct 1.0; with 0 frames only frame 0
        // runs and the zero check sets pct to 1.0 instead of dividing by zero.
        for (int frame = 0; frame <= totalFrames && !cancelled.get(); frame++) {
            if (frame % reportEvery == 0) {
                double pct = totalFrames > 0 ? (double) frame / totalFrames : 1.0;
                updateProgress(baseProgress + (pct * progressRange));
            }
        }

        // Write frame list manifest
        Path frameList = framesDir.resolve("frame_list.txt");
        // Reached even when the loop ended early through cancellation, so frame_list.txt is still
        // written before export() throws at its 0.9 checkpoint.
        StringBuilder sb = new StringBuilder();
        sb.append("resolution=").append(settings.getResolution().getLabel()).append("\n");
        sb.append("fps=").append(settings.getFps()).append("\n");
        sb.append("total_frames=").append(totalFrames).append("\n");
        // Unlike export_info.json, which stores the format's enum name, this line and the manifest
        // store the format's extension.
        sb.append("format=").append(settings.getFormat().getExtension()).append("\n");
        Files.write(frameList, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returned as bytes so export() writes it in one call; it lists the files an export writes,
     * and the camera entry depends on the same null check used by writeCameraPathJson.
     */
    private byte[] generateManifest(Timeline timeline, CameraPath cameraPath, ExportSettings settings) {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"manifest_version\": \"1.0\",\n");
        json.append("  \"generator\": \"MiveTix Replay Exporter\",\n");
        json.append("  \"project\": {\n");
        json.append("    \"name\": \"").append(escapeJson(timeline.getName())).append("\",\n");
        json.append("    \"format\": \"").append(settings.getFormat().getExtension()).append("\",\n");
        json.append("    \"resolution\": \"").append(settings.getResolution().getLabel()).append("\",\n");
        json.append("    \"fps\": ").append(settings.getFps()).append(",\n");
        json.append("    \"frames\": ").append(timeline.getTotalFrames()).append(",\n");
        json.append("    \"duration_seconds\": ").append(timeline.getDurationSeconds()).append("\n");
        json.append("  },\n");
        json.append("  \"files\": [\n");
        json.append("    \"export_info.json\",\n");
        json.append("    \"timeline.json\",\n");
        // The camera entry comes before frame_list, which is always last and so is the only entry
        // without a trailing comma.
        if (cameraPath != null) {
            json.append("    \"camera_path.json\",\n");
        }
        json.append("    \"frames/frame_list.txt\"\n");
        json.append("  ]\n");
        json.append("}\n");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again; for example a"b becomes a\"b. Null becomes an empty string.
     */
    private String escapeJson(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
}
