/*
 * Immutable holder for one texture's id, file path, display width and height, and a separate
 * native width and height. Two constructors differ only in whether the native size is given or
 * copied from the display size.
 */
package com.mivetix.modules.resourcepack.model;

import java.nio.file.Path;

/**
 * Represents a texture resource entry.
 */
public class TextureEntry {

    private final String id;
    private final Path path;       // physical file path
    private final int width;
    private final int height;
    private final int nativeWidth;
    private final int nativeHeight;

    /**
     * The native size falls back to the display size, so a 16x16 entry built here reports
     * nativeWidth 16 and nativeHeight 16.
     */
    public TextureEntry(String id, Path path, int width, int height) {
        this.id = id;
        this.path = path;
        this.width = width;
        this.height = height;
        this.nativeWidth = width;
        this.nativeHeight = height;
    }

    /**
     * Use this form when the stored image differs from the display size, for example width 16 with
     * nativeWidth 64.
     */
    public TextureEntry(String id, Path path, int width, int height, int nativeWidth, int nativeHeight) {
        this.id = id;
        this.path = path;
        this.width = width;
        this.height = height;
        this.nativeWidth = nativeWidth;
        this.nativeHeight = nativeHeight;
    }

    public String id() { return id; }
    public Path path() { return path; }
    public int width() { return width; }
    public int height() { return height; }
    public int nativeWidth() { return nativeWidth; }
    public int nativeHeight() { return nativeHeight; }

    /**
     * Shows only the display size. The native size and path do not appear.
     */
    @Override
    public String toString() {
        return "TextureEntry[id=" + id + ", size=" + width + "x" + height + "]";
    }
}
