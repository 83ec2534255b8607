package com.mivetix.modules.replay.browser;

import com.mivetix.modules.replay.format.ReplayFileFormat;
import com.mivetix.modules.replay.record.ReplayRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Catalogue of the .hreplay files found in scanned folders, read through the file format.
 */
public class ReplayBrowser {

    private final ReplayFileFormat fileFormat;
    /** Keyed by file, so scanning a folder again refreshes its entries instead of adding twice. */
    private final Map<Path, ReplayEntry> replays = new LinkedHashMap<>();

    /** One replay file: its frame count and the time span its frames cover. */
    public record ReplayEntry(Path file, String name, int frameCount, long durationMs, long sizeBytes) {}

    public ReplayBrowser(ReplayFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    /** Adds every readable .hreplay file in dir; files that are not replays are skipped. */
    public void scanDirectory(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".hreplay")).sorted().toList()) {
                try {
                    List<ReplayRecorder.ReplayFrame> frames = fileFormat.load(file).frames();
                    long duration = frames.isEmpty() ? 0
                            : frames.get(frames.size() - 1).timestamp() - frames.get(0).timestamp();
                    String name = file.getFileName().toString();
                    replays.put(file, new ReplayEntry(file, name.substring(0, name.length() - ".hreplay".length()),
                            frames.size(), duration, Files.size(file)));
                } catch (RuntimeException | IOException e) {
                    replays.remove(file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to scan replays in " + dir, e);
        }
    }

    public List<ReplayEntry> getReplays() {
        return new ArrayList<>(replays.values());
    }
}
