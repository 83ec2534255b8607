/*
 * Holds the width and height of one atlas image and a growing list of regions within it, added one
 * at a time through addRegion.
 */
package com.mivetix.modules.resourcepack.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a texture atlas containing multiple textures packed into a single image.
 */
public class TextureAtlas {

    private final List<AtlasRegion> regions;
    private final int width;
    private final int height;

    public TextureAtlas(int width, int height) {
        this.width = width;
        this.height = height;
        this.regions = new ArrayList<>();
    }

    /**
     * Returns the live list, so edits made through it change the atlas.
     */
    public List<AtlasRegion> regions() { return regions; }
    public int width() { return width; }
    public int height() { return height; }

    /**
     * Appends as given. Nothing here checks the region against width and height or against other
     * regions.
     */
    public void addRegion(AtlasRegion region) {
        regions.add(region);
    }

    @Override
    public String toString() {
        return "TextureAtlas[" + width + "x" + height + ", regions=" + regions.size() + "]";
    }
}
