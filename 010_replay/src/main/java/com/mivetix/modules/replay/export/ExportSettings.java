/*
 * Holds mutable export parameters created through the preset factory, plus three nested value
 * types. Quality pairs a default CRF with a bitrate multiplier, Format gives a file extension and
 * MIME type, and Resolution is an immutable width-and-height pair with named presets. preset seeds
 * crf from the chosen quality and fixes MP4, h264, no motion blur and the output path "output",
 * after which setters change fields one at a time, with fps and crf clamped. The estimate methods
 * derive a rough frame size and bitrate from resolution, quality and fps.
 */
package com.mivetix.modules.replay.export;

/**
 * Configuration settings for the replay export/rendering engine.
 */
public class ExportSettings {

    /**
     * LOSSLESS uses CRF 0, the bottom of the 0–51 range setCrf enforces; lower CRF values pair
     * with higher multipliers.
     */
    public enum Quality {
        LOW(28, 0.5),
        MEDIUM(23, 1.0),
        HIGH(18, 2.0),
        ULTRA(12, 4.0),
        LOSSLESS(0, 10.0);

        private final int defaultCrf;
        private final double bitrateMultiplier;

        Quality(int defaultCrf, double bitrateMultiplier) {
            this.defaultCrf = defaultCrf;
            this.bitrateMultiplier = bitrateMultiplier;
        }

        public int getDefaultCrf() { return defaultCrf; }
        public double getBitrateMultiplier() { return bitrateMultiplier; }
    }

    public enum Format {
        MP4("mp4", "video/mp4"),
        GIF("gif", "image/gif"),
        WEBM("webm", "video/webm"),
        PNG_SEQUENCE("png", "image/png"),
        BLENDER("blend", "application/octet-stream");

        private final String extension;
        private final String mimeType;

        Format(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        public String getExtension() { return extension; }
        public String getMimeType() { return mimeType; }
    }

    public static final class Resolution {
        public static final Resolution HD = new Resolution(1280, 720);
        public static final Resolution FHD = new Resolution(1920, 1080);
        public static final Resolution QHD = new Resolution(2560, 1440);
        public static final Resolution UHD_4K = new Resolution(3840, 2160);

        private final int width;
        private final int height;
        private final String label;
        private final long pixelCount;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
            this.label = width + "x" + height;
            // Multiplying as long means width·height cannot overflow int, so 3840×2160 gives
            // 8,294,400.
            this.pixelCount = (long) width * height;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public String getLabel() { return label; }
        public long getPixelCount() { return pixelCount; }
        public double getAspectRatio() { return (double) width / height; }

        /**
         * Splits on lower-case x: "2560x1440" parses, while "2560X1440", "2560" or "axb" fall back
         * to FHD. Numbers are not range-checked, so "0x0" yields a zero-size resolution, and a
         * null argument throws NullPointerException.
         */
        public static Resolution fromString(String res) {
            String[] parts = res.split("x");
            if (parts.length == 2) {
                try {
                    return new Resolution(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1])
                    );
                } catch (NumberFormatException e) {
                    // fallback
                }
            }
            return FHD;
        }

        public static Resolution[] presets() {
            // Builds a new array on each call, so a caller can change it without affecting later
            // calls.
            return new Resolution[]{HD, FHD, QHD, UHD_4K};
        }

        @Override
        public String toString() { return label; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Resolution that)) return false;
            // Equality uses only width and height, since label and pixelCount follow from them;
            // hashCode agrees, so FHD hashes to 31·1920 + 1080 = 60,600.
            return width == that.width && height == that.height;
        }

        @Override
        public int hashCode() { return 31 * width + height; }
    }

    private Resolution resolution;
    private int fps;
    private Quality quality;
    private Format format;
    private boolean motionBlur;
    private int crf;
    private String outputPath;
    private String codec;

    /**
     * Private, so instances come only from preset; crf starts at the quality default (HIGH gives
     * 18), and fps is stored without the lower bound that setFps applies.
     */
    private ExportSettings(Resolution resolution, int fps, Quality quality) {
        this.resolution = resolution;
        this.fps = fps;
        this.quality = quality;
        this.format = Format.MP4;
        this.motionBlur = false;
        this.crf = quality.getDefaultCrf();
        this.outputPath = "output";
        this.codec = "h264";
    }

    /**
     * Creates a preset-based ExportSettings.
     *
     * @param resolution target resolution
     * @param fps target frames per second
     * @param quality target quality
     * @return new ExportSettings instance
     */
    public static ExportSettings preset(Resolution resolution, int fps, Quality quality) {
        return new ExportSettings(resolution, fps, quality);
    }

    public Resolution getResolution() { return resolution; }
    public void setResolution(Resolution resolution) { this.resolution = resolution; }

    public int getFps() { return fps; }
    public void setFps(int fps) { this.fps = Math.max(1, fps); }

    public Quality getQuality() { return quality; }
    /**
     * Changing quality later leaves crf as it was, because only the constructor copies the default
     * CRF.
     */
    public void setQuality(Quality quality) { this.quality = quality; }

    public Format getFormat() { return format; }
    public void setFormat(Format format) { this.format = format; }

    public boolean isMotionBlur() { return motionBlur; }
    public void setMotionBlur(boolean motionBlur) { this.motionBlur = motionBlur; }

    public int getCrf() { return crf; }
    public void setCrf(int crf) {
        // Clamped to the H.264 CRF range of 0–51, so 60 becomes 51 and -5 becomes 0.
        this.crf = Math.max(0, Math.min(51, crf));
    }

    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }

    public String getCodec() { return codec; }
    public void setCodec(String codec) { this.codec = codec; }

    /**
     * Estimates the output file size for one frame in bytes.
     */
    public long estimateFrameSizeBytes() {
        // Assumes 3 bytes per pixel scaled by a fixed ratio per quality, so FHD at MEDIUM gives
        // 2,073,600·3·0.1 = 622,080 bytes. The switch covers every Quality constant, so adding a
        // constant stops compilation until a case is added here.
        long pixels = resolution.getPixelCount();
        double compressionRatio = switch (quality) {
            case LOW -> 0.05;
            case MEDIUM -> 0.1;
            case HIGH -> 0.18;
            case ULTRA -> 0.3;
            case LOSSLESS -> 1.0;
        };
        return (long) (pixels * 3 * compressionRatio);
    }

    /**
     * Estimates the output bitrate in bits/second.
     */
    public long estimateBitrateBps() {
        // Frame bytes × fps × 8 bits, so FHD at MEDIUM and 30 fps gives 622,080·30·8 = 149,299,200
        // bits/s.
        return estimateFrameSizeBytes() * fps * 8;
    }

    @Override
    public String toString() {
        return "ExportSettings{" +
                "resolution=" + resolution +
                ", fps=" + fps +
                ", quality=" + quality +
                ", format=" + format +
                ", motionBlur=" + motionBlur +
                ", crf=" + crf +
                ", outputPath='" + outputPath + '\'' +
                ", codec='" + codec + '\'' +
                '}';
    }
}
