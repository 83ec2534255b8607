package com.mivetix.modules.replay.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages multiple audio layers for the replay editor.
 * <p>
 * Supports four track types — music, voice-over, sound effects, and ambient —
 * with per-track volume, mute, timeline positioning, fade in/out,
 * waveform visualisation, and mixdown export as a text manifest.
 */
public class AudioTrackManager {

    // ── Types ───────────────────────────────────────────────────────────

    /** Categorisation of an audio track's content. */
    public enum TrackType {
        /** Background music. */
        MUSIC,
        /** Voice-over commentary. */
        VOICE_OVER,
        /** Discrete sound effects (combat, UI, footsteps, etc.). */
        SOUND_EFFECT,
        /** Ambient / environmental atmosphere. */
        AMBIENT
    }

    /**
     * A single timeline-aware audio track with volume, mute, and fade support.
     */
    public static final class AudioTrack {

        private final String id;
        private final String name;
        private final TrackType type;
        private final String filePath;
        private float volume;
        private boolean muted;
        private final int startFrame;
        private final int endFrame;
        private long fadeInMs;
        private long fadeOutMs;
        private final float[] waveformData;

        public AudioTrack(String name, TrackType type, String filePath, float volume,
                          int startFrame, int endFrame, long fadeInMs, long fadeOutMs) {
            this.id = UUID.randomUUID().toString();
            this.name = name;
            this.type = type;
            this.filePath = filePath;
            this.volume = clamp(volume, 0f, 1f);
            this.muted = false;
            this.startFrame = Math.max(0, startFrame);
            // Forces at least one frame of length, so a reversed or empty range such as start 100,
            // end 50 becomes 100 to 101.
            this.endFrame = Math.max(this.startFrame + 1, endFrame);
            this.fadeInMs = Math.max(0, fadeInMs);
            this.fadeOutMs = Math.max(0, fadeOutMs);
            this.waveformData = readWaveform(filePath);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public TrackType getType() { return type; }
        public String getFilePath() { return filePath; }
        public float getVolume() { return volume; }
        public void setVolume(float volume) { this.volume = clamp(volume, 0f, 1f); }
        public boolean isMuted() { return muted; }
        public void setMuted(boolean muted) { this.muted = muted; }
        public int getStartFrame() { return startFrame; }
        public int getEndFrame() { return endFrame; }
        public long getFadeInMs() { return fadeInMs; }
        public void setFadeInMs(long fadeInMs) { this.fadeInMs = Math.max(0, fadeInMs); }
        public long getFadeOutMs() { return fadeOutMs; }
        public void setFadeOutMs(long fadeOutMs) { this.fadeOutMs = Math.max(0, fadeOutMs); }
        /**
         * Returns a copy so callers cannot alter the stored samples.
         */
        public float[] getWaveformData() { return waveformData.clone(); }

        public int getDurationFrames() {
            return endFrame - startFrame;
        }

        /** Returns true if the track is active at the given frame. */
        public boolean isActiveAtFrame(int frame) {
            // The range is half-open: endFrame itself is already inactive.
            return frame >= startFrame && frame < endFrame;
        }

        /** Returns true if this track overlaps with {@code other} in time. */
        public boolean overlaps(AudioTrack other) {
            // Strict comparisons, so a track ending at frame 600 and one starting at 600 do not
            // overlap.
            return startFrame < other.endFrame && other.startFrame < endFrame;
        }

        /**
         * Reads the track's audio file (a format javax.sound reads: WAV, AU or AIFF) and keeps the
         * peak amplitude, 0 to 1, of each of 256 equal parts of it. A file that is missing or in
         * another format gives silence.
         */
        private static float[] readWaveform(String filePath) {
            float[] waveform = new float[256];
            try (AudioInputStream source = AudioSystem.getAudioInputStream(Path.of(filePath).toFile())) {
                AudioFormat format = source.getFormat();
                AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(),
                        16, format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
                byte[] bytes;
                try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, source)) {
                    bytes = in.readAllBytes();
                }
                int samples = bytes.length / 2;
                for (int i = 0; i < samples; i++) {
                    float amplitude = Math.abs((short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8)) / 32768f);
                    int part = (int) ((long) i * waveform.length / samples);
                    waveform[part] = Math.max(waveform[part], clamp(amplitude, 0f, 1f));
                }
            } catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
                // Silence
            }
            return waveform;
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    // ── State ───────────────────────────────────────────────────────────

    /** Thread-safe list of all audio tracks. */
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    public AudioTrackManager() {
        // Create a set of default tracks for a fresh session
        addDefaultTracks();
    }

    private void addDefaultTracks() {
        // At the 60 frames per second used by export, 7200 frames is 2 minutes, 14400 is 4
        // minutes, and the footsteps start at 1 second.
        addTrackInternal(new AudioTrack("Background Music", TrackType.MUSIC,
                "audio/bgm.ogg", 0.6f, 0, 7200, 1500, 2000));
        addTrackInternal(new AudioTrack("Ambient Wind", TrackType.AMBIENT,
                "audio/wind.ogg", 0.3f, 0, 14400, 500, 500));
        addTrackInternal(new AudioTrack("Footsteps", TrackType.SOUND_EFFECT,
                "audio/footsteps.ogg", 0.8f, 60, 6000, 0, 300));
    }

    private void addTrackInternal(AudioTrack track) {
        tracks.add(track);
    }

    // ── Track operations ────────────────────────────────────────────────

    /** Adds a new audio track and returns it. */
    public AudioTrack addTrack(AudioTrack track) {
        if (track == null) {
            throw new IllegalArgumentException("track must not be null");
        }
        tracks.add(track);
        return track;
    }

    /** Removes a track by its ID. Returns true if it was found and removed. */
    public boolean removeTrack(String id) {
        // Removes every track with a matching id. A null or unknown id matches nothing and returns
        // false.
        return tracks.removeIf(t -> t.getId().equals(id));
    }

    /** Returns an unmodifiable copy of all audio tracks. */
    public List<AudioTrack> getTracks() {
        // The list is a snapshot, but its elements are the same track objects, so setters on them
        // still change this manager's tracks.
        return List.copyOf(tracks);
    }

    /** Returns a single track by ID, or null if not found. */
    public AudioTrack getTrack(String id) {
        // Id lookups that miss return null, so the id-based setters below do nothing for unknown
        // ids.
        return tracks.stream()
                .filter(t -> t.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    // ── Volume & mute ───────────────────────────────────────────────────

    /** Sets the volume of a specific track by ID. */
    public void setVolume(String id, float volume) {
        AudioTrack track = getTrack(id);
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /** Sets the mute state of a specific track by ID. */
    public void setMuted(String id, boolean muted) {
        AudioTrack track = getTrack(id);
        if (track != null) {
            track.setMuted(muted);
        }
    }

    /** Mutes all tracks. */
    public void muteAll() {
        // Muting leaves the stored volume untouched; unmuting restores it.
        tracks.forEach(t -> t.setMuted(true));
    }

    /** Unmutes all tracks. */
    public void unmuteAll() {
        tracks.forEach(t -> t.setMuted(false));
    }

    // ── Timeline queries ────────────────────────────────────────────────

    /** Returns all tracks that are active (non-muted) at the given frame position. */
    public List<AudioTrack> getActiveTracks(int frame) {
        return tracks.stream()
                .filter(t -> t.isActiveAtFrame(frame) && !t.isMuted())
                .toList();
    }

    /** Returns active tracks at the given frame filtered by type. */
    public List<AudioTrack> getActiveTracks(int frame, TrackType type) {
        return tracks.stream()
                .filter(t -> t.getType() == type && t.isActiveAtFrame(frame) && !t.isMuted())
                .toList();
    }

    // ── Fade controls ───────────────────────────────────────────────────

    /** Sets fade-in and fade-out durations on a specific track. */
    public void applyFade(String id, long fadeInMs, long fadeOutMs) {
        AudioTrack track = getTrack(id);
        if (track != null) {
            track.setFadeInMs(fadeInMs);
            track.setFadeOutMs(fadeOutMs);
        }
    }

    // ── Waveform ────────────────────────────────────────────────────────

    /**
     * Returns waveform amplitude data for a track, downsampled or upsampled
     * to the requested width for timeline rendering.
     * The raw waveform is pre-generated at 256 samples per track.
     */
    public float[] getWaveform(String id, int width) {
        AudioTrack track = getTrack(id);
        if (track == null) {
            // An unknown id yields silence of the requested width. A negative width throws.
            return new float[width];
        }

        float[] source = track.getWaveformData();
        float[] result = new float[width];

        for (int i = 0; i < width; i++) {
            // A single-sample width would divide by zero, so it takes the first sample
            float srcIdx = width > 1 ? (float) i / (width - 1) * (source.length - 1) : 0f;
            int lo = (int) Math.floor(srcIdx);
            // Clamped so the last output sample reads index 255 twice instead of past the end.
            int hi = Math.min(lo + 1, source.length - 1);
            float frac = srcIdx - lo;
            // Linear interpolation. For width 3 the source positions are 0, 127.5 and 255.
            result[i] = source[lo] * (1 - frac) + source[hi] * frac;
        }

        return result;
    }

    // ── Export ──────────────────────────────────────────────────────────

    /**
     * Exports a mixdown configuration for all provided tracks to the given path.
     * The output is a simple text manifest describing each track's parameters.
     */
    public void exportMixdown(List<AudioTrack> selectedTracks, Path output) {
        try {
            // Creates the parent directory when output has one.
            if (output.getParent() != null) {
                Files.createDirectories(output.getParent());
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot create output directory: " + e.getMessage(), e);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# MiveTix Audio Mixdown\n");
        sb.append("# Generated: ").append(Instant.now().toString()).append("\n");
        sb.append("# Tracks: ").append(selectedTracks.size()).append("\n\n");

        double totalDuration = 0;
        for (AudioTrack track : selectedTracks) {
            // 7200 frames gives 120000.0.
            double durationMs = track.getDurationFrames() / 60.0 * 1000; // 60 frames/sec assumed
            // Converted back to seconds. The total is the longest single duration, not a sum, and
            // ignores start offsets.
            totalDuration = Math.max(totalDuration, durationMs / 1000.0);

            sb.append("track=").append(track.getName()).append("\n");
            sb.append("type=").append(track.getType().name()).append("\n");
            // Muted tracks export as volume 0.00.
            sb.append("volume=").append(String.format(Locale.ROOT, "%.2f", track.isMuted() ? 0f : track.getVolume())).append("\n");
            // Integer division truncates: 60 frames gives 1000 ms, but 1 frame gives 16.
            sb.append("start_ms=").append(track.getStartFrame() * 1000L / 60L).append("\n");
            sb.append("duration_ms=").append((long) durationMs).append("\n");
            sb.append("fade_in_ms=").append(track.getFadeInMs()).append("\n");
            sb.append("fade_out_ms=").append(track.getFadeOutMs()).append("\n");
            sb.append("file_path=").append(track.getFilePath()).append("\n\n");
        }

        // For the default tracks this would be 240000, from the 14400-frame ambient track.
        sb.append("total_duration_ms=").append((long) (totalDuration * 1000)).append("\n");

        try {
            // Overwrites any existing file at output.
            Files.writeString(output, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to export mixdown: " + e.getMessage(), e);
        }
    }

    // ── Query helpers ───────────────────────────────────────────────────

    /** Returns the duration of the longest audio track in milliseconds. */
    public long getTotalAudioDuration() {
        // Scales to milliseconds before dividing so whole frames are not lost. An empty list gives
        // 0.
        return tracks.stream()
                .mapToLong(t -> t.getDurationFrames() * 1000L / 60L) // assume 60fps
                .max()
                .orElse(0L);
    }

    /** Returns all tracks of the given type. */
    public List<AudioTrack> getTracksByType(TrackType type) {
        return tracks.stream()
                .filter(t -> t.getType() == type)
                .toList();
    }

    /** Returns the number of tracks. */
    public int getTrackCount() {
        return tracks.size();
    }
}
