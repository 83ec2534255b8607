package com.mivetix.modules.replay.format;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mivetix.modules.replay.record.ReplayRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads and writes .hreplay files: a JSON document holding the format version, the time it was
 * saved and the recorded frames in order.
 */
public class ReplayFileFormat {

    public static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new Gson();

    /** A replay read from disk. */
    public record ReplayFile(int version, long savedAtMs, List<ReplayRecorder.ReplayFrame> frames) {}

    public void save(Path file, List<ReplayRecorder.ReplayFrame> frames) {
        try {
            Files.writeString(file, GSON.toJson(new ReplayFile(FORMAT_VERSION, System.currentTimeMillis(), frames)));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save replay: " + file, e);
        }
    }

    /** Throws IllegalArgumentException when the file is not a replay this format can read. */
    public ReplayFile load(Path file) {
        ReplayFile replay;
        try {
            replay = GSON.fromJson(Files.readString(file), ReplayFile.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read replay: " + file, e);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Not a replay file: " + file, e);
        }
        if (replay == null || replay.frames() == null || replay.version() < 1 || replay.version() > FORMAT_VERSION) {
            throw new IllegalArgumentException("Not a readable replay file: " + file);
        }
        return replay;
    }
}
