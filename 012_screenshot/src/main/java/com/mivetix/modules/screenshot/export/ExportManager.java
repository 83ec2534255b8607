/*
 * Exports gallery screenshots to image files and copies them to the system clipboard. Each export
 * path looks up or receives a gallery entry and picks a file name that does not exist yet.
 * `renderExport` then rebuilds the image from the source file and the entry's metadata edits and
 * encodes it, and the caller writes the bytes to disk. Profile exports first derive a changed copy
 * of the entry, with smaller dimensions or watermark keys, before taking that same path. Custom
 * profiles are held in an in-memory list owned by each instance.
 */
package com.mivetix.modules.screenshot.export;

import com.mivetix.modules.screenshot.gallery.GalleryManager;
import com.sksamuel.scrimage.ImmutableImage;
import com.sksamuel.scrimage.webp.WebpWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ExportManager {

    private static final Logger LOG = Logger.getLogger(ExportManager.class.getName());

    /**
     * Output formats keyed by file extension; the extension also selects the ImageIO writer in
     * `renderExport`, except for WEBP. The lossy flag decides whether a compression quality is
     * requested.
     */
    public enum ExportFormat {
        PNG("png", true),
        JPG("jpg", true),
        WEBP("webp", true),
        TIFF("tiff", false),
        BMP("bmp", false),
        GIF("gif", false);

        private final String extension;
        private final boolean lossy;

        ExportFormat(String extension, boolean lossy) {
            this.extension = extension;
            this.lossy = lossy;
        }

        public String getExtension() { return extension; }
        public boolean isLossy() { return lossy; }

        /**
         * The match ignores case, and any unmatched text falls back to PNG rather than failing;
         * "JPEG" matches nothing and yields PNG, because only "jpg" is listed.
         */
        public static ExportFormat fromExtension(String ext) {
            for (ExportFormat fmt : values()) {
                if (fmt.extension.equalsIgnoreCase(ext)) return fmt;
            }
            return PNG;
        }
    }

    /**
     * A resizeMax of 0 means no downscaling; quality is the 1..100 value passed on to the encoder.
     */
    public record ExportProfile(
            String name,
            ExportFormat format,
            int quality,
            int resizeMax,
            boolean watermark,
            boolean includeMetadata
    ) {
        public static ExportProfile webOptimized() {
            return new ExportProfile("WEB_OPTIMIZED", ExportFormat.WEBP, 80, 1920, false, true);
        }

        public static ExportProfile archival() {
            return new ExportProfile("ARCHIVAL", ExportFormat.PNG, 100, 0, false, true);
        }

        public static ExportProfile socialMedia() {
            return new ExportProfile("SOCIAL_MEDIA", ExportFormat.JPG, 85, 1080, true, false);
        }

        public static ExportProfile print() {
            return new ExportProfile("PRINT", ExportFormat.TIFF, 100, 0, false, true);
        }

        public static List<ExportProfile> presets() {
            return List.of(webOptimized(), archival(), socialMedia(), print());
        }

        /**
         * Names are upper-cased before matching, and unknown names give the web-optimized preset.
         */
        public static ExportProfile fromName(String name) {
            return switch (name.toUpperCase()) {
                case "WEB_OPTIMIZED" -> webOptimized();
                case "ARCHIVAL" -> archival();
                case "SOCIAL_MEDIA" -> socialMedia();
                case "PRINT" -> print();
                default -> webOptimized();
            };
        }
    }

    private final GalleryManager galleryManager;
    private final Path exportDirectory;
    /**
     * Only `createExportProfile` fills this list; it is neither persisted nor deduplicated, so the
     * same name can appear more than once.
     */
    private final List<ExportProfile> customProfiles;

    public ExportManager(GalleryManager galleryManager, Path exportDirectory) {
        this.galleryManager = galleryManager;
        this.exportDirectory = exportDirectory;
        this.customProfiles = new ArrayList<>();
        try {
            // The directory is created when the manager is built, so a later export can write
            // straight into it; a failure here stops construction with an unchecked exception.
            Files.createDirectories(exportDirectory);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create export directory: " + exportDirectory, e);
        }
    }

    /**
     * An unknown id throws `IllegalArgumentException` before any file work is done.
     */
    public Path export(UUID imageId, ExportFormat format, int quality) {
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));
        return export(entry, format, quality);
    }

    private Path export(GalleryManager.ScreenshotEntry entry, ExportFormat format, int quality) {
        UUID imageId = entry.id();
        // Out-of-range quality is pulled into 1..100, so 150 becomes 100 and 0 becomes 1.
        int clampedQuality = Math.clamp(quality, 1, 100);

        String exportName = entry.title() + "_export." + format.getExtension();
        Path exportPath = exportDirectory.resolve(exportName);

        // The name is probed until it is free: "title_export.png", then "title_export_1.png",
        // "title_export_2.png" and so on. An earlier export is therefore never overwritten.
        int suffix = 1;
        while (Files.exists(exportPath)) {
            exportName = entry.title() + "_export_" + suffix + "." + format.getExtension();
            exportPath = exportDirectory.resolve(exportName);
            suffix++;
        }

        try {
            // The image is rendered fully in memory before the file is written, so a rendering
            // failure leaves no file behind.
            byte[] exportData = renderExport(entry, format, clampedQuality);
            Files.write(exportPath, exportData);
        } catch (IOException e) {
            throw new RuntimeException("Failed to export screenshot: " + exportPath, e);
        }

        LOG.info("Exported " + imageId + " to " + exportPath + " format=" + format + " quality=" + clampedQuality);
        return exportPath;
    }

    public Path export(UUID imageId, String format, int quality) {
        ExportFormat fmt;
        try {
            // Unrecognised format strings resolve to PNG here rather than being rejected.
            fmt = ExportFormat.fromExtension(format);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        return export(imageId, fmt, quality);
    }

    public Path export(UUID imageId, ExportProfile profile) {
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        GalleryManager.ScreenshotEntry processed = entry;
        // The scale keeps the aspect ratio and truncates: 3840x2160 with resizeMax 1920 gives
        // scale 0.5 and 1920x1080. For 1001x500 with 500, it gives 499x249. Images already within
        // the limit are left alone.
        if (profile.resizeMax() > 0) {
            int maxDim = Math.max(processed.width(), processed.height());
            if (maxDim > profile.resizeMax()) {
                double scale = (double) profile.resizeMax() / maxDim;
                int newWidth = (int) (processed.width() * scale);
                int newHeight = (int) (processed.height() * scale);
                // A new entry is built with a copied metadata map, so the gallery's own entry is
                // unchanged. `renderExport` reads the new width and height as the output size.
                processed = new GalleryManager.ScreenshotEntry(
                        processed.id(), processed.filePath(), processed.title(),
                        newWidth, newHeight, processed.format(), processed.fileSize(),
                        processed.captured(), processed.album(),
                        processed.tags(), processed.favorite(), processed.rating(),
                        processed.viewCount(), new HashMap<>(processed.metadata())
                );
            }
        }

        if (profile.watermark()) {
            // The watermark is expressed only as metadata keys; `renderExport` draws the text when
            // it finds "watermark_text".
            Map<String, String> meta = new HashMap<>(processed.metadata());
            meta.put("watermark_text", "Hero Client Screenshot");
            meta.put("watermark_position", "bottom-right");
            processed = new GalleryManager.ScreenshotEntry(
                    processed.id(), processed.filePath(), processed.title(),
                    processed.width(), processed.height(), processed.format(),
                    processed.fileSize(), processed.captured(), processed.album(),
                    processed.tags(), processed.favorite(), processed.rating(),
                    processed.viewCount(), meta
            );
        }

        return export(processed, profile.format(), profile.quality());
    }

    public List<Path> batchExport(List<GalleryManager.ScreenshotEntry> items, ExportFormat format, Path outputDir) {
        // Uses quality 90 for callers that do not choose one.
        return batchExport(items, format, 90, outputDir);
    }

    public List<Path> batchExport(List<GalleryManager.ScreenshotEntry> items, ExportFormat format, int quality, Path outputDir) {
        // Null or empty input returns an empty list without creating the output directory.
        if (items == null || items.isEmpty()) return List.of();

        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create output directory: " + outputDir, e);
        }

        List<Path> exported = new ArrayList<>();
        for (GalleryManager.ScreenshotEntry entry : items) {
            // Batch files use a "_batch" name with the same free-name probing as single exports,
            // here inside the caller's directory instead of the export directory.
            String exportName = entry.title() + "_batch." + format.getExtension();
            Path exportPath = outputDir.resolve(exportName);

            int suffix = 1;
            while (Files.exists(exportPath)) {
                exportPath = outputDir.resolve(entry.title() + "_batch_" + suffix + "." + format.getExtension());
                suffix++;
            }

            try {
                byte[] data = renderExport(entry, format, quality);
                Files.write(exportPath, data);
                exported.add(exportPath);
            } catch (IOException e) {
                // An I/O failure for one entry is reported and skipped, so the result can hold
                // fewer paths than there were items.
                System.err.println("ExportManager: Failed to export " + entry.id() + ": " + e.getMessage());
            }
        }

        LOG.info("Batch exported " + exported.size() + " screenshots to " + outputDir);
        return exported;
    }

    public boolean copyToClipboard(UUID imageId) {
        // This lookup only enforces that the id exists, throwing if not; the entry is fetched
        // again below for its path.
        galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        try {
            Path filePath = Path.of(galleryManager.getEntry(imageId).get().filePath());
            if (!Files.exists(filePath)) {
                LOG.warning("Source file not found for clipboard copy: " + filePath);
                return false;
            }

            // The platform is picked from the "os.name" property: Windows uses PowerShell, macOS
            // uses osascript, and everything else uses xclip. Each returns true only when the
            // process exits with 0.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                // Single quotes are doubled because the path sits inside a single-quoted
                // PowerShell string literal.
                ProcessBuilder pb = new ProcessBuilder(
                        "powershell", "-Command",
                        "Add-Type -AssemblyName System.Windows.Forms; " +
                        "[System.Windows.Forms.Clipboard]::SetImage([System.Drawing.Image]::FromFile('" +
                        filePath.toString().replace("'", "''") + "'))"
                );
                Process process = pb.start();
                // `waitFor` blocks until PowerShell finishes, which `exitValue` needs; otherwise
                // it would throw while the process still runs.
                process.waitFor();
                boolean success = process.exitValue() == 0;
                if (success) {
                    LOG.info("Copied " + imageId + " to clipboard");
                }
                return success;
            } else if (os.contains("mac")) {
                // Escape the path for an AppleScript string literal
                String escapedPath = filePath.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                // Files ending in ".png" are read as PNG data, and any other file is read as a
                // JPEG picture.
                String pictureClass = filePath.toString().toLowerCase().endsWith(".png")
                        ? "\u00abclass PNGf\u00bb" : "JPEG picture";
                Process p = new ProcessBuilder("osascript", "-e",
                        "set the clipboard to (read (POSIX file \"" + escapedPath + "\") as " + pictureClass + ")").start();
                return p.waitFor() == 0;
            } else {
                Process p = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i",
                        filePath.toString()).start();
                return p.waitFor() == 0;
            }
        } catch (Exception e) {
            LOG.warning("Clipboard copy failed: " + e.getMessage());
            return false;
        }
    }

    public List<String> getExportFormats() {
        // Lists the six `ExportFormat` constant names in declaration order.
        return List.of("PNG", "JPG", "WEBP", "TIFF", "BMP", "GIF");
    }

    public ExportProfile createExportProfile(String name, Map<String, Object> settings) {
        // The format goes through `fromExtension`, so a missing or unknown "format" gives PNG.
        ExportFormat format = ExportFormat.fromExtension(
                settings.getOrDefault("format", "png").toString());
        // Values must already have the right types; a non-Number quality or a non-Boolean
        // watermark fails its cast with `ClassCastException`.
        int quality = ((Number) settings.getOrDefault("quality", 90)).intValue();
        int resizeMax = ((Number) settings.getOrDefault("resizeMax", 0)).intValue();
        boolean watermark = (boolean) settings.getOrDefault("watermark", false);
        boolean includeMetadata = (boolean) settings.getOrDefault("includeMetadata", true);

        // Quality is clamped to 1..100 and a negative resizeMax becomes 0, which means no resize.
        ExportProfile profile = new ExportProfile(
                name, format, Math.clamp(quality, 1, 100), Math.max(0, resizeMax),
                watermark, includeMetadata
        );
        customProfiles.add(profile);
        LOG.info("Created export profile: " + name);
        return profile;
    }

    public List<ExportProfile> getPresetProfiles() {
        return ExportProfile.presets();
    }

    public List<ExportProfile> getCustomProfiles() {
        // Returns an unmodifiable snapshot, so callers cannot change the manager's list and later
        // additions do not appear in it.
        return List.copyOf(customProfiles);
    }

    public Path getExportDirectory() {
        return exportDirectory;
    }

    /**
     * Renders the entry's image with the edits its metadata holds (crop, rotation, size, filter and
     * brightness, contrast and saturation, watermark) and encodes it in the format at the quality
     * (1..100), which lossy formats use as their compression quality.
     */
    private byte[] renderExport(GalleryManager.ScreenshotEntry entry, ExportFormat format, int quality) throws IOException {
        BufferedImage image = ImmutableImage.loader().fromPath(Path.of(entry.filePath())).awt();
        Map<String, String> meta = entry.metadata();
        String crop = meta.get("crop");
        if (crop != null) {
            // "x,y:wxh", kept inside the image.
            String[] p = crop.split("[,:x]");
            int x = Math.min(Integer.parseInt(p[0]), image.getWidth() - 1);
            int y = Math.min(Integer.parseInt(p[1]), image.getHeight() - 1);
            image = image.getSubimage(x, y, Math.min(Integer.parseInt(p[2]), image.getWidth() - x),
                    Math.min(Integer.parseInt(p[3]), image.getHeight() - y));
        }
        double degrees = Double.parseDouble(meta.getOrDefault("rotate", "0"));
        if (degrees != 0) {
            // Only 90 and 270 degrees swap width and height. Other angles keep the original
            // canvas, so rotated corners are cut off and uncovered areas stay black in the RGB
            // image.
            boolean quarter = Math.abs(degrees - 90) < 0.01 || Math.abs(degrees - 270) < 0.01;
            BufferedImage turned = new BufferedImage(quarter ? image.getHeight() : image.getWidth(),
                    quarter ? image.getWidth() : image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = turned.createGraphics();
            // Moving the origin to the canvas centre and drawing the image centred on it makes the
            // rotation turn about the middle.
            g.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
            g.rotate(Math.toRadians(degrees));
            g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
            g.dispose();
            image = turned;
        }
        // Dimensions set by a profile resize win; zero or negative values keep the size after crop
        // and rotation. The image is stretched with bilinear filtering.
        int width = entry.width() > 0 ? entry.width() : image.getWidth();
        int height = entry.height() > 0 ? entry.height() : image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);

        // The adjust methods store brightness as a delta and contrast and saturation as factors
        // (1 = unchanged); a filter stores all three as deltas.
        double brightness = (number(meta, "brightness", 0) + number(meta, "filter_brightness", 0)) * 255;
        double contrast = number(meta, "contrast", 1) * (1 + number(meta, "filter_contrast", 0));
        double saturation = number(meta, "saturation", 1) * (1 + number(meta, "filter_saturation", 0));
        // The per-pixel pass is skipped when every adjustment is neutral.
        if (brightness != 0 || contrast != 1 || saturation != 1) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = out.getRGB(x, y);
                    double[] c = { rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF };
                    // Gray is the weighted luma of the pixel; saturation scales each channel's
                    // distance from it, so 0 gives gray and 1 leaves the colour unchanged.
                    double gray = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2];
                    int pixel = 0;
                    for (double v : c) {
                        v = gray + (v - gray) * saturation;
                        // Contrast stretches around mid-gray 128, then brightness is added. Pixel
                        // (200,100,50) with only +25.5 brightness becomes (226,126,76) after
                        // rounding and clamping.
                        v = (v - 128) * contrast + 128 + brightness;
                        // Channels are shifted in red first, so after three passes the int holds
                        // 0xRRGGBB.
                        pixel = pixel << 8 | Math.clamp(Math.round(v), 0, 255);
                    }
                    out.setRGB(x, y, pixel);
                }
            }
        }

        // The watermark is drawn after the colour pass, so the adjustments do not tint the text.
        String watermark = meta.get("watermark_text");
        if (watermark != null) {
            // Text size follows the output height: a height of 1080 gives a 36-point font and a
            // 27-pixel margin, with a floor of 12 points for small images.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 30)));
            g.setColor(new Color(255, 255, 255, 180));
            int textWidth = g.getFontMetrics().stringWidth(watermark);
            String position = meta.getOrDefault("watermark_position", "bottom-right");
            int margin = height / 40;
            // The suffix "left" or "right" chooses the horizontal edge and the prefix "top" or
            // "bottom" chooses the vertical one. Any other part centres the text; top placement
            // adds the ascent because `drawString` takes a baseline.
            int x = position.endsWith("left") ? margin
                    : position.endsWith("right") ? width - textWidth - margin : (width - textWidth) / 2;
            int y = position.startsWith("top") ? margin + g.getFontMetrics().getAscent()
                    : position.startsWith("bottom") ? height - margin : height / 2;
            g.drawString(watermark, x, y);
        }
        g.dispose();

        if (format == ExportFormat.WEBP) {
            // WEBP goes through the scrimage writer with the quality as its Q value, skipping
            // ImageIO.
            return ImmutableImage.fromAwt(out).bytes(WebpWriter.DEFAULT.withQ(quality));
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.getExtension());
        // Formats without an installed ImageIO writer fail here as `IOException`, which the export
        // callers catch.
        if (!writers.hasNext()) throw new IOException("No image writer for " + format);
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Quality maps to the 0..1 ImageIO scale, so 85 becomes 0.85. A compression type is set
        // only when the writer reports none for explicit mode.
        if (format.isLossy() && param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            if (param.getCompressionType() == null) param.setCompressionType("JPEG");
            param.setCompressionQuality(quality / 100f);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(out, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * Metadata holds numbers as strings; a missing key uses the fallback. A non-numeric value
     * throws `NumberFormatException`, which passes through the `IOException` handlers of the
     * export methods.
     */
    private static double number(Map<String, String> meta, String key, double fallback) {
        return Double.parseDouble(meta.getOrDefault(key, String.valueOf(fallback)));
    }
}
