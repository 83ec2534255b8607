/*
 * Mutable in-memory block model: an optional parent name, texture variables, element boxes and
 * named display transforms. ModelParser fills it through addTexture, addElement and the live
 * display() map, and ModelExporter reads it back. Linked maps and a list keep insertion order, so
 * exports list entries in the order they were read.
 */
package com.mivetix.modules.resourcepack.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {

    private final String id;
    private final Path path;
    /**
     * This is the only non-final field, and null means no parent. mergeParent never sets it, so a
     * merged model always has a null parent.
     */
    private String parent;
    private final Map<String, String> textures;
    private final List<ModelElement> elements;
    private final Map<String, DisplayTransform> display;

    public Model(String id, Path path) {
        this.id = id;
        this.path = path;
        this.textures = new LinkedHashMap<>();
        this.elements = new ArrayList<>();
        this.display = new LinkedHashMap<>();
    }

    public String id() { return id; }
    public Path path() { return path; }
    public String parent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }

    /**
     * Returns the internal map itself rather than a copy, so callers' edits change this model.
     * elements() and display() do the same.
     */
    public Map<String, String> textures() { return textures; }
    public void addTexture(String key, String value) {
        textures.put(key, value);
    }

    public List<ModelElement> elements() { return elements; }
    public void addElement(ModelElement element) {
        elements.add(element);
    }

    public Map<String, DisplayTransform> display() { return display; }

    /**
     * Resolves one level only, against this model's own textures. With side mapped to
     * "block/stone", "#side" gives "block/stone". A missing "#top" comes back unchanged as "#top",
     * and a value that itself starts with "#" is not followed further.
     */
    public String resolveTextureReference(String ref) {
        if (ref == null) return null;
        if (ref.startsWith("#")) {
            String key = ref.substring(1);
            return textures.getOrDefault(key, ref);
        }
        return ref;
    }

    /**
     * Translation, rotation and scale triples for one display context. When fields are missing,
     * the parser fills translation and rotation with zeros and scale with ones.
     */
    public static class DisplayTransform {
        private final double translationX;
        private final double translationY;
        private final double translationZ;
        private final double rotationX;
        private final double rotationY;
        private final double rotationZ;
        private final double scaleX;
        private final double scaleY;
        private final double scaleZ;

        public DisplayTransform(double tx, double ty, double tz,
                                double rx, double ry, double rz,
                                double sx, double sy, double sz) {
            this.translationX = tx;
            this.translationY = ty;
            this.translationZ = tz;
            this.rotationX = rx;
            this.rotationY = ry;
            this.rotationZ = rz;
            this.scaleX = sx;
            this.scaleY = sy;
            this.scaleZ = sz;
        }

        public double translationX() { return translationX; }
        public double translationY() { return translationY; }
        public double translationZ() { return translationZ; }
        public double rotationX() { return rotationX; }
        public double rotationY() { return rotationY; }
        public double rotationZ() { return rotationZ; }
        public double scaleX() { return scaleX; }
        public double scaleY() { return scaleY; }
        public double scaleZ() { return scaleZ; }
    }

    @Override
    public String toString() {
        return "Model[id=" + id + ", parent=" + parent + ", elements=" + elements.size() + "]";
    }
}
