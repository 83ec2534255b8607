package com.mivetix.modules.resourcepack.model;

/**
 * One texture's rectangle in a texture atlas, in pixels, with the size of the atlas it lies in.
 */
public record AtlasRegion(String name, int x, int y, int w, int h, int atlasWidth, int atlasHeight) {
}
