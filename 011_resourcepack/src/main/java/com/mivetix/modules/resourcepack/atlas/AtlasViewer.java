/*
 * Builds, renders and reads texture atlases made of named rectangular regions. buildAtlas places
 * images on rows, tallest first, to produce the regions; stitchImages then draws source images
 * into those regions and encodes the result as PNG bytes. loadAtlas reads only an image file's
 * width and height, and getRegion and listTextures look up regions.
 */
package com.mivetix.modules.resourcepack.atlas;

import com.mivetix.modules.resourcepack.model.AtlasRegion;
import com.mivetix.modules.resourcepack.model.TextureAtlas;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AtlasViewer {

    public TextureAtlas loadAtlas(Path textureAtlasPath) throws IOException {
        // ImageIO.read returns null when no reader handles the file's format, which is turned into
        // an IOException here.
        BufferedImage atlasImage = ImageIO.read(textureAtlasPath.toFile());
        if (atlasImage == null) {
            throw new IOException("Failed to read atlas image: " + textureAtlasPath);
        }
        int width = atlasImage.getWidth();
        int height = atlasImage.getHeight();
        return new TextureAtlas(width, height);
    }

    public AtlasRegion getRegion(TextureAtlas atlas, String name) {
        for (AtlasRegion region : atlas.regions()) {
            if (region.name().equals(name)) {
                return region;
            }
        }
        return null;
    }

    public List<AtlasRegion> listTextures(TextureAtlas atlas) {
        return new ArrayList<>(atlas.regions());
    }

    public ByteArrayOutputStream stitchImages(TextureAtlas atlas,
                                               Map<String, BufferedImage> sourceImages) throws IOException {
        BufferedImage result = new BufferedImage(atlas.width(), atlas.height(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        // Src replaces pixels, including alpha, instead of blending; regions without a source
        // image stay fully transparent.
        g.setComposite(AlphaComposite.Src);

        for (AtlasRegion region : atlas.regions()) {
            BufferedImage source = sourceImages.get(region.name());
            if (source != null) {
                // Each source is stretched to the region's size, so a 32x32 image placed in a
                // 16x16 region is downscaled.
                BufferedImage scaled = scaleImage(source, region.w(), region.h());
                g.drawImage(scaled, region.x(), region.y(), null);
            }
        }
        g.dispose();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(result, "PNG", baos);
        return baos;
    }

    public TextureAtlas buildAtlas(int width, int height,
                                     Map<String, BufferedImage> images) {
        TextureAtlas atlas = new TextureAtlas(width, height);

        List<Rect> rects = new ArrayList<>();
        for (Map.Entry<String, BufferedImage> entry : images.entrySet()) {
            BufferedImage img = entry.getValue();
            rects.add(new Rect(entry.getKey(), img.getWidth(), img.getHeight()));
        }

        // Tallest first, so the first image in each row sets that row's height and shorter ones
        // fill in after it.
        rects.sort(Comparator.comparingInt((Rect r) -> r.h).reversed());

        int x = 0, y = 0, rowHeight = 0;
        for (Rect rect : rects) {
            // With width 64 and images of 32x32, 32x32 and 16x16, the first two go at (0,0) and
            // (32,0); the third gives 64+16 > 64, so it wraps to (0,32).
            if (x + rect.w > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // The first image that would pass the bottom edge ends placement, and every image
            // after it is left out of the atlas.
            if (y + rect.h > height) {
                break;
            }
            AtlasRegion region = new AtlasRegion(rect.name, x, y, rect.w, rect.h,
                    width, height);
            atlas.addRegion(region);
            x += rect.w;
            rowHeight = Math.max(rowHeight, rect.h);
        }

        return atlas;
    }

    /**
     * Returns the same instance when the size already matches; otherwise it draws a
     * bilinear-scaled copy.
     */
    private BufferedImage scaleImage(BufferedImage source, int targetW, int targetH) {
        if (source.getWidth() == targetW && source.getHeight() == targetH) {
            return source;
        }
        BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, targetW, targetH, null);
        g.dispose();
        return scaled;
    }

    /**
     * Holds each image's name and size so they can be sorted before placement.
     */
    private static class Rect {
        final String name;
        final int w, h;

        Rect(String name, int w, int h) {
            this.name = name;
            this.w = w;
            this.h = h;
        }
    }
}
