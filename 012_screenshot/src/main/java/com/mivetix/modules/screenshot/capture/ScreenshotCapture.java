/*
 * Captures rendered frames to image files in a directory, keeps a history and the most recent
 * result, and offers immediate, delayed, burst and panorama captures. capture() is the core path:
 * it numbers the shot, renders and encodes a frame with renderFrame, writes it, wraps the file in
 * a Screenshot labelled by enrichScreenshot, then records it. captureDelayed and captureBurst both
 * go through capture(), while capturePanorama renders its own wide frame on the scheduler. The
 * counter, history, last shot and pending futures can be touched from caller threads and both
 * scheduler threads at once. shutdown() belongs last, because delayed and panorama captures need
 * the scheduler.
 */
package com.mivetix.modules.screenshot.capture;

import com.sksamuel.scrimage.ImmutableImage;
import com.sksamuel.scrimage.webp.WebpWriter;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Screenshot capture module for in-game screenshot management.
 * 
 * Features:
 * - Single capture with resolution configuration
 * - Delayed capture scheduling
 * - Burst capture mode
 * - Panorama capture
 * - 360-degree view capture
 * - Multiple image format support (PNG, JPG, WEBP)
 * - Capture metadata and timestamps
 *
 * The game's frame belongs to the host; the pictures come from a stand-in for it (renderFrame).
 */
public class ScreenshotCapture {

    /**
     * Two daemon threads, both named "screenshot-capture", so a forgotten shutdown() does not keep
     * the JVM alive; after shutdown, schedule and submit throw RejectedExecutionException.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Synchronized so capture() on a scheduler thread and on a caller thread can append at the
     * same time.
     */
    private final List<Screenshot> captureHistory;
    /**
     * Incremented only by capture(), before the file is written, so failed captures are counted
     * and panoramas are not.
     */
    private final AtomicInteger captureCounter;
    private final Path outputDirectory;
    /**
     * Volatile so readers on other threads see the latest write; with concurrent captures the last
     * writer wins.
     */
    private volatile Screenshot lastScreenshot;
    /**
     * Futures from captureDelayed that have not completed yet; shutdown fails whatever is still
     * here when it has to force-stop.
     */
    private final Set<CompletableFuture<Screenshot>> pendingDelayed = ConcurrentHashMap.newKeySet();

    /**
     * Capture configuration defining output settings.
     */
    public record CaptureConfig(
        Resolution resolution,
        ImageFormat format,
        boolean hudVisible,
        int delaySeconds,
        int burstCount,
        CaptureMode captureMode
    ) {
        /**
         * Full HD PNG in STANDARD mode, so renderFrame draws the hotbar and crosshair.
         */
        public static CaptureConfig standard() {
            return new CaptureConfig(
                new Resolution(1920, 1080),
                ImageFormat.PNG,
                true,
                0,
                1,
                CaptureMode.STANDARD
            );
        }

        /**
         * 3840x2160, the resolution capturePanorama multiplies by its frame count.
         */
        public static CaptureConfig cinematic() {
            return new CaptureConfig(
                new Resolution(3840, 2160),
                ImageFormat.PNG,
                false,
                0,
                1,
                CaptureMode.CINEMATIC
            );
        }

        public static CaptureConfig hudHidden() {
            return new CaptureConfig(
                new Resolution(1920, 1080),
                ImageFormat.PNG,
                false,
                0,
                1,
                CaptureMode.HUD_HIDDEN
            );
        }

        /**
         * Rendering goes by captureMode, not hudVisible, so this STANDARD preset still gets the
         * hotbar and crosshair, encoded as WebP.
         */
        public static CaptureConfig webOptimized() {
            return new CaptureConfig(
                new Resolution(1920, 1080),
                ImageFormat.WEBP,
                false,
                0,
                1,
                CaptureMode.STANDARD
            );
        }
    }

    /**
     * Screen resolution configuration.
     */
    public record Resolution(int width, int height) {
        public String toDimensionString() {
            return width + "x" + height;
        }

        /**
         * Needs a lowercase x: "2560x1440" gives 2560 by 1440, while "2560X1440", "1920x" or "axb"
         * fall back to 1920 by 1080; "1920x1080x" also parses, as split drops the trailing empty
         * part. Negative numbers pass unchecked, and a null argument throws NullPointerException.
         */
        public static Resolution fromString(String resolution) {
            String[] parts = resolution.split("x");
            if (parts.length == 2) {
                try {
                    return new Resolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {}
            }
            return new Resolution(1920, 1080);
        }

        public long totalPixels() {
            // The long cast keeps the product from wrapping; 65536 by 65536 would overflow int
            // arithmetic.
            return (long) width * height;
        }
    }

    /**
     * Image format specifications.
     */
    public enum ImageFormat {
        PNG("png"),
        JPG("jpg"),
        WEBP("webp");

        private final String extension;

        ImageFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * Matches case-insensitively against the three extensions; anything else, including "jpeg"
         * or null, yields PNG.
         */
        public static ImageFormat fromExtension(String ext) {
            for (ImageFormat format : values()) {
                if (format.extension.equalsIgnoreCase(ext)) {
                    return format;
                }
            }
            return PNG;
        }
    }

    /**
     * Capture modes for different UI states.
     */
    public enum CaptureMode {
        STANDARD,      // Normal capture with HUD
        HUD_HIDDEN,    // Capture without HUD/GUI
        FULL_UI,       // Capture with full UI enabled
        CINEMATIC      // High-resolution capture
    }

    /**
     * Represents a captured screenshot.
     */
    public record Screenshot(
        UUID id,
        Path path,
        int width,
        int height,
        ImageFormat format,
        long fileSize,
        Instant captured,
        String world,
        Coordinates coordinates,
        String description
    ) {
        /**
         * Gives a fresh random id, the current instant and world "overworld"; coordinates and
         * description stay null until the with methods set them.
         */
        public static Screenshot create(Path path, int width, int height, ImageFormat format, long fileSize) {
            return new Screenshot(
                UUID.randomUUID(),
                path,
                width,
                height,
                format,
                fileSize,
                Instant.now(),
                "overworld",
                null,
                null
            );
        }

        /**
         * Each with method returns a new record with one component replaced, leaving the original
         * unchanged.
         */
        public Screenshot withWorld(String world) {
            return new Screenshot(id, path, width, height, format, fileSize, captured, world, coordinates, description);
        }

        public Screenshot withCoordinates(double x, double y, double z) {
            return new Screenshot(id, path, width, height, format, fileSize, captured, world, 
                new Coordinates(x, y, z), description);
        }

        public Screenshot withDescription(String description) {
            return new Screenshot(id, path, width, height, format, fileSize, captured, world, coordinates, description);
        }

        public record Coordinates(double x, double y, double z) {
            @Override
            public String toString() {
                // One decimal each, using the default locale: (10.04, 64, -3.96) prints as "(10.0,
                // 64.0, -4.0)", and some locales print a comma as the decimal mark.
                return String.format("(%.1f, %.1f, %.1f)", x, y, z);
            }
        }
    }

    /**
     * Creates screenshot capture module with output directory.
     */
    public ScreenshotCapture(Path outputDirectory) {
        this.outputDirectory = outputDirectory;
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "screenshot-capture");
            t.setDaemon(true);
            return t;
        });
        this.captureHistory = Collections.synchronizedList(new ArrayList<>());
        this.captureCounter = new AtomicInteger(0);
        this.lastScreenshot = null;
    }

    // ====================== Basic Capture ======================

    /**
     * Takes a single screenshot with the given configuration.
     */
    public Screenshot capture(CaptureConfig config) {
        int counter = captureCounter.incrementAndGet();
        Resolution res = config.resolution();
        ImageFormat format = config.format();

        // The counter is zero-padded to four digits and followed by epoch seconds, so the seventh
        // shot is "screenshot_0007_<seconds>.png"; the counter keeps names distinct within the
        // same second.
        String filename = String.format("screenshot_%04d_%d.%s", 
            counter, System.currentTimeMillis() / 1000, format.getExtension());
        Path outputPath = outputDirectory.resolve(filename);

        byte[] imageData;
        try {
            // Directories are created on each call, so the output folder may be deleted between
            // captures; any failure here surfaces as an unchecked RuntimeException.
            Files.createDirectories(outputDirectory);
            imageData = renderFrame(res.width(), res.height(), format, config.captureMode());
            Files.write(outputPath, imageData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to capture screenshot: " + e.getMessage(), e);
        }

        long fileSize;
        try {
            // The write already succeeded, so a size lookup failure only records zero instead of
            // failing the capture.
            fileSize = Files.size(outputPath);
        } catch (Exception e) {
            fileSize = 0;
        }

        Screenshot screenshot = Screenshot.create(outputPath, res.width(), res.height(), format, fileSize);
        
        // Add capture-specific metadata
        screenshot = enrichScreenshot(screenshot, config.captureMode());
        
        // History and last shot are updated only after the file exists, so a failed capture leaves
        // both untouched.
        captureHistory.add(screenshot);
        lastScreenshot = screenshot;

        return screenshot;
    }

    /**
     * Takes a delayed screenshot.
     */
    public CompletableFuture<Screenshot> captureDelayed(CaptureConfig config, int delaySeconds) {
        // Registering in pendingDelayed before attaching the removal callback guarantees that
        // removal can never run before the add.
        CompletableFuture<Screenshot> future = new CompletableFuture<>();
        pendingDelayed.add(future);
        future.whenComplete((s, e) -> pendingDelayed.remove(future));
        
        // The wait comes from the delaySeconds argument; an exception from capture() reaches the
        // future instead of vanishing inside the executor.
        scheduler.schedule(() -> {
            try {
                future.complete(capture(config));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }, delaySeconds, TimeUnit.SECONDS);
        
        return future;
    }

    /**
     * Takes a burst of screenshots.
     */
    public List<Screenshot> captureBurst(CaptureConfig baseConfig, int count, int intervalMs) {
        // Shots come from capture() one after another on the calling thread, which blocks for the
        // whole burst.
        if (count <= 0) {
            throw new IllegalArgumentException("Burst count must be positive: " + count);
        }
        if (intervalMs < 0) {
            throw new IllegalArgumentException("Interval must be non-negative: " + intervalMs);
        }

        List<Screenshot> screenshots = new ArrayList<>();
        
        for (int i = 0; i < count; i++) {
            Screenshot screenshot = capture(baseConfig);
            screenshots.add(screenshot);
            
            // No sleep follows the last shot: three shots 200 ms apart sleep twice, about 400 ms
            // plus render time.
            if (i < count - 1 && intervalMs > 0) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns the shots taken so far instead of
                    // throwing.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        return screenshots;
    }

    // ====================== Advanced Captures ======================

    /**
     * Takes a panorama screenshot made of the given number of frames.
     */
    public CompletableFuture<Screenshot> capturePanorama(int frames, int fieldOfViewDegrees) {
        // Arguments are checked on the caller's thread, so invalid input throws at once and
        // nothing is queued.
        if (frames < 2) {
            throw new IllegalArgumentException("Panorama requires at least 2 frames, got: " + frames);
        }
        if (fieldOfViewDegrees < 10 || fieldOfViewDegrees > 360) {
            throw new IllegalArgumentException("FOV must be between 10 and 360, got: " + fieldOfViewDegrees);
        }

        CompletableFuture<Screenshot> future = new CompletableFuture<>();
        
        // Submitted without delay; the caller gets the future immediately and the render runs on a
        // scheduler thread.
        scheduler.submit(() -> {
            try {
                CaptureConfig config = CaptureConfig.cinematic();
                // The width grows with the frame count: four frames give 15360 by 2160, about 33
                // million pixels held in memory at once.
                int frameWidth = config.resolution().width() * frames;
                int frameHeight = config.resolution().height();
                
                UUID id = UUID.randomUUID();
                // The UUID in the name, also used as the record's id, keeps two panoramas in the
                // same second from sharing a file.
                String filename = String.format("panorama_%dx%d_%d_%s.png", 
                    frameWidth, frameHeight, System.currentTimeMillis() / 1000, id);
                Path outputPath = outputDirectory.resolve(filename);
                
                Files.createDirectories(outputDirectory);
                byte[] imageData = renderFrame(frameWidth, frameHeight, ImageFormat.PNG, CaptureMode.CINEMATIC);
                Files.write(outputPath, imageData);
                
                long fileSize = Files.size(outputPath);
                Screenshot panorama = new Screenshot(
                    id,
                    outputPath,
                    frameWidth,
                    frameHeight,
                    ImageFormat.PNG,
                    fileSize,
                    Instant.now(),
                    "overworld",
                    lastScreenshot != null ? lastScreenshot.coordinates() : null,
                    "Panorama: " + frames + " frames at " + fieldOfViewDegrees + " FOV"
                );
                
                captureHistory.add(panorama);
                lastScreenshot = panorama;
                future.complete(panorama);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }

    /**
     * Takes a 360-degree view capture.
     */
    public CompletableFuture<Screenshot> capture360(int frames) {
        // Demands more frames than a plain panorama and fixes the field of view at 360, which
        // affects only the description.
        if (frames < 4) {
            throw new IllegalArgumentException("360 capture requires at least 4 frames, got: " + frames);
        }
        
        return capturePanorama(frames, 360);
    }

    // ====================== Query & Management ======================

    /**
     * Gets the last captured screenshot.
     */
    public Optional<Screenshot> getLastScreenshot() {
        return Optional.ofNullable(lastScreenshot);
    }

    /**
     * Gets total number of captures taken.
     */
    public int getTotalCaptures() {
        return captureCounter.get();
    }

    /**
     * Gets capture history.
     */
    public List<Screenshot> getHistory() {
        // Returns an unmodifiable snapshot, so callers can iterate without locking while captures
        // continue.
        return List.copyOf(captureHistory);
    }

    /**
     * Clears capture history.
     */
    public void clearHistory() {
        // Resets history and the last shot but not the counter, so getTotalCaptures keeps counting
        // and file numbering continues.
        captureHistory.clear();
        lastScreenshot = null;
    }

    /**
     * Shuts down the capture module.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds for running and pending tasks, then cancels the rest. A
            // delayed capture due after that window does not run; its future fails instead.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                failPendingDelayed();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: force the stop, fail the pending futures, then restore
            // the flag for the caller.
            scheduler.shutdownNow();
            failPendingDelayed();
            Thread.currentThread().interrupt();
        }
    }

    private void failPendingDelayed() {
        // Completing a future fires its whenComplete callback, which removes it from this set; the
        // concurrent set tolerates removal during iteration, and futures already done ignore the
        // call.
        for (CompletableFuture<Screenshot> pending : pendingDelayed) {
            pending.completeExceptionally(new CancellationException("Screenshot capture module shut down"));
        }
    }

    // ====================== Helper Methods ======================

    private Screenshot enrichScreenshot(Screenshot screenshot, CaptureMode mode) {
        // The switch covers every mode, so adding a CaptureMode constant without a case here stops
        // compilation.
        String description = switch (mode) {
            case STANDARD -> "Standard capture";
            case HUD_HIDDEN -> "HUD hidden capture";
            case FULL_UI -> "Full UI capture";
            case CINEMATIC -> "Cinematic capture";
        };

        // The position is not known here: the module adds the player's from its MetadataCollector.
        return screenshot.withDescription(description)
            .withWorld("overworld");
    }

    /**
     * Stand-in for the game's frame, which belongs to the host: a sky over ground at the requested
     * size, with the HUD's hotbar and crosshair unless the mode hides the HUD, encoded in the
     * requested format.
     */
    private byte[] renderFrame(int width, int height, ImageFormat format, CaptureMode mode) throws IOException {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x78A7FF), 0, height / 2f, new Color(0xC4DCFF)));
        // The sky covers height/2 rows and the ground the remaining height - height/2, so odd
        // heights leave no gap: 1081 splits into 540 and 541.
        g.fillRect(0, 0, width, height / 2);
        g.setColor(new Color(0x5D8C3E));
        g.fillRect(0, height / 2, width, height - height / 2);
        // HUD_HIDDEN and CINEMATIC skip this block.
        if (mode == CaptureMode.STANDARD || mode == CaptureMode.FULL_UI) {
            g.setColor(new Color(0x303030));
            // At 1920 by 1080 the hotbar spans x 720 to 1200 and y 990 to 1057, centred
            // horizontally near the bottom edge.
            g.fillRect(width * 3 / 8, height * 11 / 12, width / 4, height / 16);
            g.setColor(Color.WHITE);
            // Two bars, 2 by 16 and 16 by 2, form a cross centred on the frame.
            g.fillRect(width / 2 - 1, height / 2 - 8, 2, 16);
            g.fillRect(width / 2 - 8, height / 2 - 1, 16, 2);
        }
        // Drawing ends before encoding, and the graphics context is released whatever format
        // follows.
        g.dispose();
        if (format == ImageFormat.WEBP) {
            // WebP goes through Scrimage because it is written separately from ImageIO.
            return ImmutableImage.fromAwt(frame).bytes(WebpWriter.DEFAULT);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no writer exists for the format
        // name, so that case becomes an IOException here.
        if (!ImageIO.write(frame, format.getExtension(), out)) {
            throw new IOException("No image writer for " + format);
        }
        return out.toByteArray();
    }
}
