/*
 * Keeps a fixed catalogue of client features and an on/off state for each one, and saves those
 * states to a properties file. A static block registers every feature in display order and seeds
 * the state map with each default. For eleven ids, setEnabled and isEnabled pass through to a
 * dedicated module, and the module holds the real state. Every other id lives only in the state
 * map. Menus read the catalogue through the category queries and the implemented filter. load is
 * meant to run once the game instance is available, because both file methods resolve their
 * directory through it.
 */
package com.mivetix.mod.modmenu;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.feature.crosshair.CrosshairManager;
import com.mivetix.mod.feature.freelook.FreelookFeature;
import com.mivetix.mod.feature.fullbright.FullbrightFeature;
import com.mivetix.mod.feature.hudinfo.CompassOverlay;
import com.mivetix.mod.feature.hudinfo.CoordOverlay;
import com.mivetix.mod.feature.keystrokes.KeystrokesOverlay;
import com.mivetix.mod.feature.perfstats.PerformanceStatsOverlay;
import com.mivetix.mod.feature.status.ArmorStatusOverlay;
import com.mivetix.mod.feature.status.PotionStatusOverlay;
import com.mivetix.mod.feature.waypoints.WaypointManager;
import com.mivetix.mod.feature.zoom.ZoomFeature;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Centralized feature registry with on/off toggle support.
 * Features with a dedicated module are toggled on that module; the rest keep their state here.
 * Persists feature states to config file.
 */
public class FeatureRegistry {
    private static final Logger log = LoggerFactory.getLogger(FeatureRegistry.class);

    /**
     * Only the order of the constants matters to this class. The startup log counts all of them,
     * including STORAGE and DEVELOPER, which no feature uses.
     */
    public enum Category {
        VISUAL, HUD, SOCIAL, PERFORMANCE, TOOLS, MISC,
        GAMEPLAY, CHAT, SECURITY, STORAGE, NETWORK, AUDIO, INTERFACE, DEVELOPER
    }

    /**
     * One immutable catalogue entry. icon is a single-letter string, and defaultEnabled is the
     * state used on first start and whenever a lookup finds no stored value.
     */
    public record Feature(String id, String name, String description,
                          Category category, boolean defaultEnabled, String icon) {}

    /**
     * Filled only by the static block and never changed after it. As a LinkedHashMap it keeps
     * registration order, and getAllFeatures, getByCategory and implemented all return features in
     * that order.
     */
    private static final Map<String, Feature> features = new LinkedHashMap<>();
    /**
     * Starts with one entry per registered id. setEnabled writes every id here, module-backed ones
     * too, so save keeps each toggle. load can also add keys that were never registered.
     */
    private static final Map<String, Boolean> featureStates = new ConcurrentHashMap<>();

    /** Feature IDs that have real on/off or behavior implemented in this client. */
    private static final Set<String> IMPLEMENTED = new HashSet<>(Set.of(
        "freelook", "zoom", "fullbright", "crosshair",
        "keystrokes", "cps", "armor_status", "potion_status", "coordinates", "compass", "waypoints",
        "fps_display", "memory_stats", "performance_stats",
        "social_hub", "voice_chat", "profile",
        "screenshot", "replay", "macros", "creator_tools", "marketplace",
        "notifications"
    ));

    /**
     * This only checks membership in the fixed IMPLEMENTED set. It does not check that the id is
     * registered, so it can return true for an id that features does not contain.
     */
    public static boolean isImplemented(String id) {
        return IMPLEMENTED.contains(id);
    }

    /** Implemented-only features in a category (for submenu display). */
    public static List<Feature> implemented(Category category) {
        // A feature is returned only when it is registered and also listed in IMPLEMENTED. For
        // example, VISUAL gives freelook, zoom, fullbright and crosshair in registration order.
        // The result of toList cannot be modified.
        return features.values().stream()
            .filter(f -> f.category() == category && IMPLEMENTED.contains(f.id()))
            .toList();
    }

    /**
     * Calling put with the same id twice would replace the earlier entry but keep its original
     * position in the order.
     */
    private static void register(String id, String name, String description, Category category, boolean defaultEnabled, String icon) {
        features.put(id, new Feature(id, name, description, category, defaultEnabled, icon));
    }

    static {
        // === Visual Enhancement ===
        register("freelook", "Freelook", "Free camera movement while holding key", Category.VISUAL, false, "F");
        register("zoom", "Zoom", "Zoom in on your view", Category.VISUAL, true, "Z");
        register("fullbright", "Fullbright", "See in the dark with full brightness", Category.VISUAL, false, "B");
        register("crosshair", "Crosshair", "Custom crosshair overlay", Category.VISUAL, true, "X");
        register("time_changer", "Time Changer", "Change the in-game time", Category.VISUAL, true, "T");
        register("weather_changer", "Weather Changer", "Change the in-game weather", Category.VISUAL, true, "W");
        register("motion_blur", "Motion Blur", "Adds motion blur effect", Category.VISUAL, false, "M");
        register("shader_toggle", "Shader Toggle", "Toggle shaders on and off", Category.VISUAL, true, "S");
        register("night_vision", "Night Vision", "Permanent night vision effect", Category.VISUAL, false, "N");
        register("fov_changer", "FOV Changer", "Adjust field of view", Category.VISUAL, true, "O");
        register("aspect_ratio", "Aspect Ratio", "Custom aspect ratio override", Category.VISUAL, true, "A");
        register("perspective", "Perspective", "Third-person perspective modes", Category.VISUAL, true, "P");
        register("camera_noclip", "Camera NoClip", "Camera passes through blocks", Category.VISUAL, false, "C");
        register("free_cam", "Free Cam", "Detached free camera movement", Category.VISUAL, false, "V");
        register("enchant_glint", "Enchant Glint", "Custom enchantment glint effect", Category.VISUAL, true, "E");
        register("firework_trls", "Firework Trls", "Enhanced firework trl effects", Category.VISUAL, true, "R");
        register("item_physics", "Item Physics", "Realistic item drop physics", Category.VISUAL, true, "I");

        // === HUD Display ===
        register("keystrokes", "Keystrokes", "Display WASD and key presses on screen", Category.HUD, true, "K");
        register("cps", "CPS", "Show clicks per second", Category.HUD, true, "C");
        register("armor_status", "Armor Status", "Display armor durability and status", Category.HUD, true, "A");
        register("potion_status", "Potion Status", "Display active potion effects", Category.HUD, true, "P");
        register("coordinates", "Coordinates", "Show your current position", Category.HUD, true, "O");
        register("compass", "Compass", "Show cardinal direction indicator", Category.HUD, true, "D");
        register("waypoints", "Waypoints", "Mark and navigate to waypoints", Category.HUD, true, "W");
        register("direction_hud", "Direction HUD", "Show detled direction and facing info", Category.HUD, true, "R");
        register("day_counter", "Day Counter", "Track in-game day count", Category.HUD, true, "J");
        register("fps_display", "FPS Display", "Show frames per second counter", Category.HUD, true, "T");
        register("ping_display", "Ping Display", "Show your current ping/latency", Category.HUD, true, "L");
        register("memory_stats", "Memory Stats", "Display detled memory usage information", Category.HUD, true, "E");
        register("performance_stats", "Performance Stats", "Show FPS and memory usage", Category.HUD, true, "S");
        register("scoreboard_toggle", "Scoreboard Toggle", "Toggle scoreboard visibility", Category.HUD, true, "B");
        register("bossbar_toggle", "Boss Bar Toggle", "Toggle boss bar visibility", Category.HUD, true, "H");
        register("tab_overlay", "Tab Overlay", "Enhanced tab list overlay", Category.HUD, true, "Y");

        // === Social & Communication ===
        register("social_hub", "Social Hub", "Friends, guilds, and community features", Category.SOCIAL, true, "H");
        register("voice_chat", "Voice Chat", "In-game voice communication", Category.SOCIAL, true, "V");
        register("profile", "Profile", "View and manage player profiles", Category.SOCIAL, true, "U");
        register("friend_alerts", "Friend Alerts", "Alerts when friends come online", Category.SOCIAL, true, "F");
        register("party_alerts", "Party Alerts", "Alerts for party invitations", Category.SOCIAL, true, "P");
        register("guild_alerts", "Guild Alerts", "Alerts for guild events", Category.SOCIAL, true, "G");
        register("whisper_alerts", "Whisper Alerts", "Alerts for private messages", Category.SOCIAL, true, "W");
        register("visit_alerts", "Visit Alerts", "Alerts when players visit", Category.SOCIAL, true, "V");
        register("connection_status", "Connection Status", "Display server connection status", Category.SOCIAL, true, "C");
        register("server_address", "Server Address", "Show current server address", Category.SOCIAL, true, "A");
        register("motd_display", "MOTD Display", "Show server message of the day", Category.SOCIAL, true, "M");
        register("player_count", "Player Count", "Display online player count", Category.SOCIAL, true, "N");

        // === Essential Gameplay ===
        register("auto_jump", "Auto Jump", "Automatically jump when running", Category.PERFORMANCE, false, "J");
        register("auto_sprint", "Auto Sprint", "Automatically sprint", Category.PERFORMANCE, false, "S");
        register("sneak_toggle", "Sneak Toggle", "Toggle sneak instead of hold", Category.PERFORMANCE, false, "K");
        register("fly_speed", "Fly Speed", "Adjust fly speed multiplier", Category.PERFORMANCE, true, "F");
        register("reach_display", "Reach Display", "Show your attack reach distance", Category.PERFORMANCE, true, "R");
        register("hitboxes", "Hitboxes", "Display entity hitboxes", Category.PERFORMANCE, false, "H");
        register("anti_afk", "Anti AFK", "Prevent being kicked for afk", Category.PERFORMANCE, false, "A");
        register("anti_knockback", "Anti Knockback", "Reduce knockback taken", Category.PERFORMANCE, false, "K");
        register("anti_fire", "Anti Fire", "Reduce fire damage", Category.PERFORMANCE, false, "F");
        register("anti_fall", "Anti Fall", "Reduce fall damage", Category.PERFORMANCE, false, "L");
        register("no_rotate", "No Rotate", "Prevent forced rotation", Category.PERFORMANCE, false, "O");
        register("no_slow", "No Slow", "Prevent slowdown effects", Category.PERFORMANCE, false, "W");
        register("cps_limiter", "CPS Limiter", "Limit maximum clicks per second", Category.PERFORMANCE, true, "L");

        // === Tools & Utilities ===
        register("marketplace", "Marketplace", "Browse and install cosmetic items", Category.TOOLS, true, "M");
        register("screenshot", "Screenshot", "Capture and manage screenshots", Category.TOOLS, true, "Q");
        register("replay", "Replay", "Record and replay gameplay", Category.TOOLS, true, "R");
        register("macros", "Macros", "Create and manage macro keybinds", Category.TOOLS, true, "M");
        register("creator_tools", "Creator Tools", "Content creation and streaming tools", Category.TOOLS, true, "G");
        register("cloud_sync", "Cloud Sync", "Sync settings and data across devices", Category.TOOLS, true, "Y");
        register("emote_menu", "Emote Menu", "Access and use emotes", Category.TOOLS, true, "E");
        register("animation_toggle", "Animation Toggle", "Toggle player animations", Category.TOOLS, true, "A");
        register("cape_toggle", "Cape Toggle", "Toggle cape visibility", Category.TOOLS, true, "C");
        register("particle_toggle", "Particle Toggle", "Toggle particle effects", Category.TOOLS, true, "P");
        register("notifications", "Notifications", "Manage in-game notification settings", Category.MISC, true, "N");

        // === Automation ===
        register("auto_tool", "Auto Tool", "Automatically switch to best tool", Category.MISC, false, "T");
        register("auto_switch", "Auto Switch", "Automatically switch items", Category.MISC, false, "S");
        register("auto_eat", "Auto Eat", "Automatically eat when hungry", Category.MISC, false, "E");
        register("auto_fish", "Auto Fish", "Automatically catch fish", Category.MISC, false, "F");

        // === ESP & Radar ===
        register("minimap", "MiniMap", "On-screen minimap display", Category.GAMEPLAY, true, "M");
        register("radar", "Radar", "Entity radar overlay", Category.GAMEPLAY, true, "R");
        register("player_esp", "Player ESP", "Highlight players through walls", Category.GAMEPLAY, false, "P");
        register("chest_esp", "Chest ESP", "Highlight chests through walls", Category.GAMEPLAY, false, "C");
        register("mob_esp", "Mob ESP", "Highlight mobs through walls", Category.GAMEPLAY, false, "M");
        register("item_esp", "Item ESP", "Highlight dropped items through walls", Category.GAMEPLAY, false, "I");
        register("ore_esp", "Ore ESP", "Highlight ores through walls", Category.GAMEPLAY, false, "O");

        // === Game-Specific ===
        register("bedwars_overlay", "BedWars Overlay", "BedWars game information overlay", Category.GAMEPLAY, true, "B");
        register("skywars_overlay", "Skywars Overlay", "Skywars game information overlay", Category.GAMEPLAY, true, "S");
        register("combo_display", "Combo Display", "Show your current combo count", Category.GAMEPLAY, true, "O");
        register("counter_display", "Counter Display", "General purpose counter display", Category.GAMEPLAY, true, "C");
        register("kill_sound", "Kill Sound", "Play sound on kill", Category.GAMEPLAY, true, "K");
        register("xp_display", "XP Display", "Display experience points", Category.GAMEPLAY, true, "X");
        register("coin_display", "Coin Display", "Display coin count", Category.GAMEPLAY, true, "D");
        register("item_counter", "Item Counter", "Count items in inventory", Category.GAMEPLAY, true, "I");
        register("loot_tracker", "Loot Tracker", "Track loot from kills and chests", Category.GAMEPLAY, true, "L");
        register("trade_menu", "Trade Menu", "Enhanced trading interface", Category.GAMEPLAY, true, "T");
        register("shop_menu", "Shop Menu", "In-game shop interface", Category.GAMEPLAY, true, "H");
        register("auction_house", "Auction House", "Browse and list auctions", Category.GAMEPLAY, true, "A");
        register("coords_waypoint", "Coords Waypoint", "Waypoint at current coordinates", Category.GAMEPLAY, true, "W");
        register("death_waypoint", "Death Waypoint", "Waypoint at death location", Category.GAMEPLAY, true, "D");
        register("base_waypoint", "Base Waypoint", "Waypoint marking your base", Category.GAMEPLAY, true, "B");
        register("spawn_waypoint", "Spawn Waypoint", "Waypoint at world spawn", Category.GAMEPLAY, true, "S");

        // === Chat & Text ===
        register("chat_tabs", "Chat Tabs", "Tabbed chat interface", Category.CHAT, true, "T");
        register("auto_gg", "Auto GG", "Automatically say gg after games", Category.CHAT, false, "G");
        register("auto_tip", "Auto Tip", "Automatically tip players", Category.CHAT, false, "I");
        register("auto_glhf", "Auto GLHF", "Automatically say glhf at game start", Category.CHAT, false, "H");
        register("auto_text", "Auto Text", "Automated text messaging", Category.CHAT, false, "X");
        register("chat_filter", "Chat Filter", "Filter unwanted chat messages", Category.CHAT, true, "F");
        register("anti_spam", "Anti Spam", "Block spam messages in chat", Category.CHAT, true, "S");

        // === Security & Privacy ===
        register("screenshot_mode", "Screenshot Mode", "Hide sensitive info in screenshots", Category.SECURITY, false, "S");
        register("panic_mode", "Panic Mode", "Disable all features instantly", Category.SECURITY, false, "P");
        register("staff_mode", "Staff Mode", "Staff-only features and tools", Category.SECURITY, false, "T");
        register("ac_enabled", "Anti-Cheat", "Built-in anti-cheat protection", Category.SECURITY, true, "A");
        register("safety_status", "Safety Status", "Display safety status indicator", Category.SECURITY, true, "F");

        // === Network & Protocol ===
        register("ping_spoofer", "Ping Spoofer", "Spoof your ping value", Category.NETWORK, false, "P");
        register("time_spoof", "Time Spoof", "Spoof world time to server", Category.NETWORK, false, "T");
        register("vl_display", "Violation Display", "Show violation level", Category.NETWORK, true, "V");
        register("ban_timer", "Ban Timer", "Track ban duration", Category.NETWORK, true, "B");

        // === Audio & Sound ===
        register("sound_toggle", "Sound Toggle", "Toggle specific game sounds", Category.AUDIO, true, "S");

        // === UI & Interface ===
        register("color_picker", "Color Picker", "Custom color selection tool", Category.INTERFACE, true, "C");
        register("font_selector", "Font Selector", "Choose custom fonts", Category.INTERFACE, true, "F");
        register("scale_slider", "Scale Slider", "Adjust UI scale", Category.INTERFACE, true, "S");
        register("opacity_slider", "Opacity Slider", "Adjust UI opacity", Category.INTERFACE, true, "O");

        // Initialize all to defaults
        for (String id : features.keySet()) {
            // Each registered id gets its default here, so isEnabled finds a stored value before
            // load runs. For module-backed ids this does not touch the module.
            featureStates.put(id, features.get(id).defaultEnabled());
        }
        // The second number is the size of the enum, not the number of categories that actually
        // hold features.
        log.info("Registered {} features across {} categories", features.size(), Category.values().length);
    }

    /**
     * Get the actual state of a feature from its real module.
     * Features that have working toggle methods return their actual state.
     * Stub features return their configured state from featureStates map.
     */
    public static boolean isEnabled(String id) {
        // A feature must be registered. Keys that load added to featureStates for unknown ids are
        // never reported here.
        Feature f = features.get(id);
        if (f == null) return false;
        // For the eleven module-backed ids, the module's own flag is the answer and any value in
        // featureStates is ignored. The two can differ if the module changes its flag by itself.
        return switch (id) {
            case "freelook" -> FreelookFeature.isEnabled();
            case "zoom" -> ZoomFeature.isEnabled();
            case "fullbright" -> FullbrightFeature.isEnabled();
            case "keystrokes" -> KeystrokesOverlay.isEnabled();
            case "armor_status" -> ArmorStatusOverlay.isEnabled();
            case "potion_status" -> PotionStatusOverlay.isEnabled();
            case "coordinates" -> CoordOverlay.isEnabled();
            case "compass" -> CompassOverlay.isEnabled();
            case "crosshair" -> CrosshairManager.isEnabled();
            case "performance_stats" -> PerformanceStatsOverlay.isEnabled();
            case "waypoints" -> WaypointManager.isEnabled();
            // Every other registered id is read from the map. The defaultEnabled fallback applies
            // only if the entry is missing, and the static block always adds one.
            default -> featureStates.getOrDefault(id, f.defaultEnabled());
        };
    }

    /**
     * Toggle a feature and propagate to its real module.
     */
    public static void setEnabled(String id, boolean enabled) {
        // No registration check: an unknown id is stored too, and save then writes it out.
        featureStates.put(id, enabled);
        // The map is written before the switch, so save also stores module-backed toggles. Ids not
        // named here change only the map, and nothing else reacts to them.
        switch (id) {
            case "freelook" -> FreelookFeature.setEnabled(enabled);
            case "zoom" -> ZoomFeature.setEnabled(enabled);
            case "fullbright" -> FullbrightFeature.setEnabled(enabled);
            case "keystrokes" -> KeystrokesOverlay.setEnabled(enabled);
            case "armor_status" -> ArmorStatusOverlay.setEnabled(enabled);
            case "potion_status" -> PotionStatusOverlay.setEnabled(enabled);
            case "coordinates" -> CoordOverlay.setEnabled(enabled);
            case "compass" -> CompassOverlay.setEnabled(enabled);
            case "crosshair" -> CrosshairManager.setEnabled(enabled);
            case "performance_stats" -> PerformanceStatsOverlay.setEnabled(enabled);
            case "waypoints" -> WaypointManager.setEnabled(enabled);
            default -> { }
        }
    }

    public static void toggle(String id) {
        // This reads through isEnabled, so a module-backed id flips its module's current state.
        // For example, if ZoomFeature reports true, this calls setEnabled("zoom", false). An
        // unregistered id reads as false, so it gets stored as true.
        setEnabled(id, !isEnabled(id));
    }

    public static List<Feature> getAllFeatures() {
        // The snapshot is immutable, so callers cannot change the catalogue through it.
        return List.copyOf(features.values());
    }

    public static List<Feature> getByCategory(Category category) {
        // Like implemented, but this includes features that are not listed in IMPLEMENTED.
        return features.values().stream().filter(f -> f.category() == category).toList();
    }

    /** Save all feature states to config file. */
    public static void save() {
        try {
            // The base directory comes from the game instance, so calling this before that
            // instance exists throws, and the catch below logs the failure.
            File dir = new File(class_310.method_1551().field_1697, "config");
            // The result of mkdirs is not checked. If the directory cannot be created, opening the
            // writer fails and the catch below logs it.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "mivetix_features.properties");
            Properties props = new Properties();
            // Every map entry is written, including unregistered keys that came from load or
            // setEnabled. Values are the strings "true" or "false".
            for (Map.Entry<String, Boolean> e : featureStates.entrySet()) {
                props.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
            // The writer overwrites the whole file on every save. try-with-resources closes it
            // even when store throws.
            try (FileWriter w = new FileWriter(file)) {
                props.store(w, "MiveTix Feature States");
            }
            log.info("Saved {} feature states", featureStates.size());
        } catch (Exception e) {
            // Failures are only logged. The in-memory states stay as they were and callers never
            // see an exception.
            log.warn("Failed to save feature states", e);
        }
    }

    /** Load feature states from config file. */
    public static void load() {
        try {
            File file = new File(class_310.method_1551().field_1697, "config/mivetix_features.properties");
            // On first start nothing is read.
            if (!file.exists()) {
                // No saved file yet: apply each feature's registered default to its real module.
                for (Feature f : features.values()) {
                    setEnabled(f.id(), f.defaultEnabled());
                }
                log.info("Applied default feature states ({})", features.size());
                return;
            }
            // The path is the same config directory and file name that save uses.
            Properties props = new Properties();
            try (FileReader r = new FileReader(file)) {
                props.load(r);
            }
            // Only keys present in the file are applied. Registered features with no key keep
            // their current state, and their modules are not called.
            for (String key : props.stringPropertyNames()) {
                // parseBoolean gives true only for "true" in any letter case. So "yes", "1" or an
                // empty value all load as false.
                boolean val = Boolean.parseBoolean(props.getProperty(key));
                featureStates.put(key, val);
                // This pushes the loaded value into the module for module-backed ids. Unknown keys
                // are also stored and will be written out by the next save.
                setEnabled(key, val);
            }
            // This count is the whole map, registered ids plus any extra keys from the file, not
            // just the number of lines read.
            log.info("Loaded {} feature states", featureStates.size());
        } catch (Exception e) {
            // If an exception happens partway through the loop, the keys applied before it keep
            // their new values, and the rest keep their old ones.
            log.warn("Failed to load feature states", e);
        }
    }
}
