package com.mivetix.modules.marketplace.model;

/**
 * Types of packages available in the marketplace.
 *
 * <p>Each type has a display name, an icon asset name, and a default file extension.</p>
 */
public enum PackageType {
    /** A mod (.jar). */
    MOD("Mod", "icon_mod", ".jar"),

    /** A data pack (.zip). */
    DATAPACK("Datapack", "icon_datapack", ".zip"),

    /** A resource pack (.zip). */
    RESOURCE_PACK("Resource Pack", "icon_resourcepack", ".zip"),

    /** A world save archive (.zip). */
    WORLD("World", "icon_world", ".zip"),

    /** A client plugin (.jar). */
    PLUGIN("Plugin", "icon_plugin", ".jar"),

    /** A visual theme (.json). */
    THEME("Theme", "icon_theme", ".json"),

    /** A UI layout configuration (.json). */
    UI_LAYOUT("UI Layout", "icon_uilayout", ".json"),

    /** An AI prompt (.txt). */
    AI_PROMPT("AI Prompt", "icon_aiprompt", ".txt"),

    /** A map (.zip). */
    MAP("Map", "icon_map", ".zip"),

    /** A shader pack (.zip). */
    SHADER("Shader", "icon_shader", ".zip"),

    /** A collection of scripts (.zip). */
    SCRIPTS("Scripts", "icon_scripts", ".zip");

    private final String displayName;
    private final String iconName;
    private final String defaultExtension;

    PackageType(String displayName, String iconName, String defaultExtension) {
        this.displayName = displayName;
        this.iconName = iconName;
        this.defaultExtension = defaultExtension;
    }

    /** Returns the human-readable display name. */
    public String displayName() { return displayName; }

    /** Returns the icon asset name. */
    public String iconName() { return iconName; }

    /** Returns the default file extension. */
    public String defaultExtension() { return defaultExtension; }
}
