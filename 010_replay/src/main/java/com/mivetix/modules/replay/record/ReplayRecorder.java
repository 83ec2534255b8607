/*
 * Buffers ReplayFrame snapshots passed to recordFrame during a session and writes them to disk
 * through ReplayFileFormat. A session runs startRecording, then recordFrame calls with optional
 * pause and resume between them, then stopRecording, which saves the whole buffer under a
 * timestamped name. Every 6000 accepted frames the buffer so far is also written to an autosave
 * file. The volatile flags and copy-on-write list let other threads poll state and read frames
 * while recording goes on.
 */
package com.mivetix.modules.replay.record;

import com.mivetix.modules.replay.format.ReplayFileFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReplayRecorder {

    /**
     * 20*60*5 = 6000 accepted frames between autosaves.
     */
    private static final int AUTOSAVE_INTERVAL_FRAMES = 20 * 60 * 5;
    private static final long ESTIMATED_BYTES_PER_FRAME = 4096;
    /**
     * 20*60*150 = 180000 frames; recordFrame drops frames once the buffer holds this many.
     */
    private static final int DEFAULT_MAX_FRAMES = 20 * 60 * 150;

    private final ReplayFileFormat fileFormat;
    private final List<ReplayFrame> frames;

    private volatile boolean recording;
    private volatile boolean paused;

    private boolean recordEntities;
    private boolean recordParticles;
    private boolean recordChat;

    private int maxFrames;

    private long recordingStartMs;
    private long accumulatedPauseMs;
    private long pauseStartMs;

    private Path outputDirectory;

    private int autosaveCounter;
    private Path lastAutosavePath;

    public record ReplayFrame(
        int frameNumber,
        long timestamp,
        double playerX, double playerY, double playerZ,
        double yaw, double pitch,
        String cameraMode,
        String dimension,
        long worldTime,
        List<EntitySnapshot> entities,
        List<String> chatMessages,
        List<String> particles,
        List<String> sounds,
        List<String> blockChanges,
        String inventorySnapshot
    ) {}

    public record EntitySnapshot(
        int id,
        String type,
        double x, double y, double z,
        double health,
        List<String> equipment
    ) {}

    public ReplayRecorder(ReplayFileFormat fileFormat) {
        this.fileFormat = fileFormat;
        // Copy-on-write lets readers on other threads iterate or copy the list while frames are
        // appended, at the cost of copying the array on each add.
        this.frames = new CopyOnWriteArrayList<>();
        this.recording = false;
        this.paused = false;
        this.recordEntities = true;
        this.recordParticles = true;
        this.recordChat = true;
        this.maxFrames = DEFAULT_MAX_FRAMES;
        this.outputDirectory = Path.of(System.getProperty("user.home"), ".mivetix", "modules", "replay", "recordings");
        this.autosaveCounter = 0;
        this.lastAutosavePath = null;
    }

    public void setOutputDirectory(Path directory) {
        this.outputDirectory = directory;
    }

    public Path getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Does nothing while a session exists, even a paused one; otherwise it discards the previous
     * session's frames, so those must be saved with stopRecording first.
     */
    public void startRecording() {
        if (recording) return;

        frames.clear();
        recording = true;
        paused = false;
        recordingStartMs = System.currentTimeMillis();
        accumulatedPauseMs = 0;
        pauseStartMs = 0;
        autosaveCounter = 0;
        lastAutosavePath = null;
    }

    /**
     * Outside a session this returns the last file written, final or autosave, or null if none. A
     * session with no frames writes nothing and returns null.
     */
    public Path stopRecording() {
        if (!recording) return lastAutosavePath;

        recording = false;
        paused = false;

        if (frames.isEmpty()) {
            return null;
        }

        try {
            Files.createDirectories(outputDirectory);
        } catch (IOException e) {
            // Unlike an autosave, this failure is thrown, so the caller learns the recording was
            // not saved.
            throw new RuntimeException("Failed to create recordings directory: " + e.getMessage(), e);
        }

        // Colons in the ISO-8601 instant are replaced because Windows file names cannot contain
        // them.
        String filename = "replay_" + Instant.now().toString().replace(":", "-") + ".hreplay";
        Path outputPath = outputDirectory.resolve(filename);

        fileFormat.save(outputPath, new ArrayList<>(frames));
        lastAutosavePath = outputPath;

        return outputPath;
    }

    public void pauseRecording() {
        if (!recording || paused) return;
        paused = true;
        pauseStartMs = System.currentTimeMillis();
    }

    public void resumeRecording() {
        if (!recording || !paused) return;
        paused = false;
        // Adds this pause span to the total that getRecordedDuration subtracts.
        accumulatedPauseMs += System.currentTimeMillis() - pauseStartMs;
        pauseStartMs = 0;
    }

    public boolean isRecording() {
        // False while paused, whereas isActive stays true for the whole session.
        return recording && !paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isActive() {
        return recording;
    }

    /**
     * Frames are dropped silently when no session runs, when paused, or once maxFrames is reached;
     * hitting the cap does not end the session. Autosave runs synchronously on the calling thread.
     */
    public void recordFrame(ReplayFrame frame) {
        if (!recording || paused) return;
        if (frames.size() >= maxFrames) return;

        frames.add(frame);
        autosaveCounter++;

        if (autosaveCounter >= AUTOSAVE_INTERVAL_FRAMES) {
            performAutosave();
            autosaveCounter = 0;
        }
    }

    /**
     * A directory failure quietly skips this autosave and recording continues. Each autosave
     * writes all frames so far to a new file named by epoch milliseconds.
     */
    private void performAutosave() {
        try {
            Files.createDirectories(outputDirectory);
        } catch (IOException e) {
            return;
        }

        String filename = "autosave_" + System.currentTimeMillis() + ".hreplay";
        Path autoPath = outputDirectory.resolve(filename);
        fileFormat.save(autoPath, new ArrayList<>(frames));
        lastAutosavePath = autoPath;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * First-to-last frame timestamp span minus completed pause time, clamped at zero: timestamps
     * 1000 and 61000 with 10000 ms paused give 50000. A pause still open is not subtracted.
     */
    public long getRecordedDuration() {
        if (frames.isEmpty()) return 0;
        long totalMs = frames.get(frames.size() - 1).timestamp() - frames.get(0).timestamp();
        totalMs -= accumulatedPauseMs;
        return Math.max(0, totalMs);
    }

    /**
     * Lowering the cap below the current count does not trim the buffer; it only blocks further
     * frames.
     */
    public void setMaxFrames(int max) {
        this.maxFrames = max;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    /**
     * These options are only stored and exposed; recordFrame keeps whatever frame it receives.
     */
    public void setRecordEntities(boolean enabled) {
        this.recordEntities = enabled;
    }

    public boolean isRecordEntities() {
        return recordEntities;
    }

    public void setRecordParticles(boolean enabled) {
        this.recordParticles = enabled;
    }

    public boolean isRecordParticles() {
        return recordParticles;
    }

    public void setRecordChat(boolean enabled) {
        this.recordChat = enabled;
    }

    public boolean isRecordChat() {
        return recordChat;
    }

    public long getEstimatedSize() {
        // 4096 bytes per frame, so 1000 frames give 4096000; the int count is widened to long
        // before multiplying.
        return frames.size() * ESTIMATED_BYTES_PER_FRAME;
    }

    public List<ReplayFrame> getFrames() {
        return List.copyOf(frames);
    }

    public ReplayFrame getFrame(int index) {
        if (index < 0 || index >= frames.size()) return null;
        return frames.get(index);
    }
}
