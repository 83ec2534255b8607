/*
 * Holds one resource pack's fixed metadata and three growable lists, one each for textures, models
 * and sounds. The add methods append to these lists, and the list accessors hand back the same
 * lists, so callers can read or change the contents directly.
 */
package com.mivetix.modules.resourcepack.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource pack model holding the pack's metadata together with its textures, models and sounds.
 */
public class ResourcePack {

    private final String id;
    private final String name;
    private final String description;
    private final String version;
    private final int format;
    private final List<TextureEntry> textures;
    private final List<Model> models;
    private final List<SoundEntry> sounds;

    /**
     * Each pack starts with three empty, independent lists. Nothing here checks the arguments, so
     * null strings or any format number are stored as given.
     */
    public ResourcePack(String id, String name, String description, String version, int format) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.format = format;
        this.textures = new ArrayList<>();
        this.models = new ArrayList<>();
        this.sounds = new ArrayList<>();
    }

    public String id() { return id; }
    public String name() { return name; }
    public String description() { return description; }
    public String version() { return version; }
    public int format() { return format; }

    /**
     * These return the live backing lists, not copies, so a caller adding or removing here changes
     * the pack itself.
     */
    public List<TextureEntry> textures() { return textures; }
    public List<Model> models() { return models; }
    public List<SoundEntry> sounds() { return sounds; }

    public void addTexture(TextureEntry entry) {
        textures.add(entry);
    }

    public void addModel(Model model) {
        models.add(model);
    }

    public void addSound(SoundEntry entry) {
        sounds.add(entry);
    }

    /**
     * Reports only list sizes, so two packs with the same id, name and counts print the same.
     */
    @Override
    public String toString() {
        return "ResourcePack[id=" + id + ", name=" + name
                + ", textures=" + textures.size()
                + ", models=" + models.size()
                + ", sounds=" + sounds.size() + "]";
    }
}
