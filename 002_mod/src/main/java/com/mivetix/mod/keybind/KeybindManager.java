/*
 * Creates the mod's key mappings, registers them with Fabric's KeyBindingHelper, and turns their
 * presses into calls on one FeatureRouter built from the bootstrap. registerAll calls reg for each
 * name. reg builds a mapping through createMappingAnyWay and stores it in mappings. It also adds
 * an end-of-tick listener that drains that mapping's presses to the router and the macro recorder,
 * and registers a matching InputAction with the core's ActionRegistry. The freelook hold listener
 * is wired after all reg calls because it looks its mapping up in mappings.
 */
package com.mivetix.mod.keybind;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.input.ActionRegistry;
import com.mivetix.core.input.InputAction;
import com.mivetix.core.macro.MacroRecorder;
import com.mivetix.mod.FeatureRouter;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.feature.freelook.FreelookFeature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import org.lwjgl.glfw.GLFW;

// KeyMapping constructor varies by MC version — created via reflection and registered with Fabric's KeyBindingHelper.

public class KeybindManager {

    private static final Logger log = LoggerFactory.getLogger(KeybindManager.class);

    private final FeatureRouter router;
    /**
     * Holds only mappings that were created and registered; a name whose creation failed is
     * absent, so consumeClick and isKeyDown return false for it.
     */
    private final Map<String, class_304> mappings = new ConcurrentHashMap<>();

    private static Object keyMappingFactory = null;

    public KeybindManager(MiveTixBootstrap bootstrap) {
        // This one router is shared by every tick listener and every InputAction created in reg.
        this.router = new FeatureRouter(bootstrap);
    }

    public FeatureRouter getRouter() { return router; }

    public void registerAll() {
        // Each name becomes the translation key "key.mivetix.<name>". GLFW_KEY_UNKNOWN entries
        // have no default key.
        reg("dashboard", GLFW.GLFW_KEY_R, "Hero Dashboard");
        reg("overlay_toggle", GLFW.GLFW_KEY_O, "Toggle Overlay");
        reg("social_menu", GLFW.GLFW_KEY_Y, "Social Menu");
        reg("marketplace", GLFW.GLFW_KEY_K, "Marketplace");
        reg("zoom", GLFW.GLFW_KEY_C, "Zoom");
        reg("freelook", GLFW.GLFW_KEY_Z, "Freelook");
        reg("fullbright", GLFW.GLFW_KEY_L, "Fullbright");
        reg("screenshot", GLFW.GLFW_KEY_F2, "Screenshot");
        reg("replay", GLFW.GLFW_KEY_J, "Replay");
        reg("builder", GLFW.GLFW_KEY_B, "Build Planner");
        reg("creator", GLFW.GLFW_KEY_G, "Creator Toolkit");
        reg("notifications", GLFW.GLFW_KEY_N, "Notifications");
        reg("mod_menu", GLFW.GLFW_KEY_M, "Mod Menu");
        reg("macro", GLFW.GLFW_KEY_UNKNOWN, "Macros");
        reg("backup", GLFW.GLFW_KEY_UNKNOWN, "Backup");
        reg("voice", GLFW.GLFW_KEY_V, "Voice Chat");
        reg("commands", GLFW.GLFW_KEY_SLASH, "Commands");
        reg("friends", GLFW.GLFW_KEY_F, "Friends");
        reg("guilds", GLFW.GLFW_KEY_UNKNOWN, "Guilds");
        reg("profile", GLFW.GLFW_KEY_U, "Profile");
        reg("inventory", GLFW.GLFW_KEY_I, "Inventory Tools");
        reg("performance", GLFW.GLFW_KEY_T, "Performance");
        reg("hud_editor", GLFW.GLFW_KEY_H, "HUD Editor");
        reg("waypoint_add", GLFW.GLFW_KEY_P, "Add Waypoint");
        reg("cloud_sync",  GLFW.GLFW_KEY_COMMA, "Cloud Sync");

        // Counts only successful registrations, so the number can be below the 25 names above when
        // some mappings could not be built.
        log.info("Registered {} keybinds", mappings.size());

        // Wire freelook hold-key detection
        // Only freelook uses isKeyDown in onClientTick, all others use consumeClick
        try {
            var freelookMapping = mappings.get("freelook");
            // If freelook failed to register, no hold listener is added and FreelookFeature is not
            // updated from here.
            if (freelookMapping != null) {
                ClientTickEvents.END_CLIENT_TICK.register(client -> {
                    // Called on every tick with the current method_1434 result, so the state is
                    // set each tick, whether or not it changed.
                    FreelookFeature.setActive(freelookMapping.method_1434());
                });
            }
        } catch (Exception e) {
            log.warn("Failed to wire freelook hold detection: {}", e.getMessage());
        }
    }

    private void reg(String name, int defaultKey, String description) {
        try {
            var mapping = createMappingAnyWay("key.mivetix." + name, "category.mivetix", defaultKey);
            if (mapping != null) {
                // Registration comes before the mapping is stored, so if registerKeyBinding
                // throws, the name never enters mappings and no listener or action is added for
                // it.
                KeyBindingHelper.registerKeyBinding(mapping);
                mappings.put(name, mapping);

                // One listener per keybind. The loop drains every queued press, so several presses
                // in one tick each reach the router; while the core's macro recorder records, each
                // is also captured under the short name.
                ClientTickEvents.END_CLIENT_TICK.register(client -> {
                    while (mapping.method_1436()) {
                        MiveTix.getInstance().services().require(MacroRecorder.class).recordAction(name);
                        // defaultKey is the code given at registration, not whatever key the
                        // mapping is currently bound to.
                        router.onKeyPressed(name, defaultKey);
                    }
                });
                // The same name is the core's input action that a macro plays, routed on the game
                // thread.
                MiveTix.getInstance().services().require(ActionRegistry.class).register(new InputAction(name, description,
                        "category.mivetix", () -> router.enqueueGameTick(() -> router.onKeyPressed(name, defaultKey))));
            } else {
                log.warn("Could not create keybind {}", name);
            }
        } catch (Exception e) {
            // Failures are logged per name, so the remaining names in registerAll still get
            // registered.
            log.warn("Failed to register keybind {}: {}", name, e.getMessage());
        }
    }

    /**
     * Creates a KeyMapping for the given key code.
     * Uses InputConstants.Type.KEYSYM to create the InputConstants.Key,
     * then tries multiple KeyMapping constructor signatures.
     */
    private static class_304 createMappingAnyWay(String name, String category, int keyCode) {
        // The runtime's own constructor (translation key, key code, category) comes first; the
        // reflective lookups below cover runtimes with Mojang's class names.
        try {
            // The key code is passed as a plain int here; the reflective paths below first need an
            // InputConstants key object.
            return new class_304(name, keyCode, category);
        } catch (RuntimeException | LinkageError e) {
            // NoSuchMethodError and other linkage failures arrive here when this constructor is
            // absent at runtime.
            log.debug("KeyMapping(String, int, String) unavailable: {}", e.getMessage());
        }
        try {
            // Try InputConstants.Type.KEYSYM.getOrCreate via reflection
            Object inputKey = null;
            try {
                Class<?> typeClass = Class.forName("com.mojang.blaze3d.platform.InputConstants$Type");
                var keysymField = typeClass.getField("KEYSYM");
                var keysym = keysymField.get(null);
                var getOrCreateMethod = typeClass.getMethod("getOrCreate", int.class);
                // KEYSYM is a static field, hence get(null); getOrCreate is then invoked on that
                // value with the key code.
                inputKey = getOrCreateMethod.invoke(keysym, keyCode);
            } catch (Exception e) {
                // Fallback: InputConstants.getKey(keyCode, 0)
                try {
                    var ic = Class.forName("com.mojang.blaze3d.platform.InputConstants");
                    inputKey = ic.getMethod("getKey", int.class, int.class).invoke(null, keyCode, 0);
                } catch (Exception e2) {
                    log.warn("Could not create InputConstants.Key for keyCode {}", keyCode);
                }
            }
            // Every constructor shape below is tried only with a non-null key, including the shape
            // that takes the int code.
            if (inputKey == null) { log.warn("InputKey is null for {}", name); return null; }

            // Find a matching 3-arg KeyMapping constructor
            for (var ctor : class_304.class.getConstructors()) {
                var pt = ctor.getParameterTypes();
                // The first constructor, in getConstructors order, that fits one of three shapes
                // is used: (String, String, InputConstants type), (String, InputConstants type,
                // String) or (String, String, int or Integer), with the arguments placed to match.
                if (pt.length == 3 && pt[0] == String.class && pt[1] == String.class && pt[2].getName().contains("InputConstants"))
                    return (class_304) ctor.newInstance(name, category, inputKey);
                if (pt.length == 3 && pt[0] == String.class && pt[2] == String.class && pt[1].getName().contains("InputConstants"))
                    return (class_304) ctor.newInstance(name, inputKey, category);
                if (pt.length == 3 && pt[0] == String.class && pt[1] == String.class && (pt[2] == int.class || pt[2] == Integer.class))
                    return (class_304) ctor.newInstance(name, category, keyCode);
            }
            // Reached when no public constructor has any of those shapes; reg then logs the name
            // and skips it.
            log.warn("No matching KeyMapping constructor found for {}", name);
            return null;
        } catch (Exception e) {
            log.warn("KeyMapping creation failed: {}", e.getMessage());
            return null;
        }
    }

    public boolean consumeClick(String name) {
        var mapping = mappings.get(name);
        // method_1436 is the same call the tick listener in reg loops on, so a press taken here is
        // not seen by that listener, and the reverse.
        return mapping != null && mapping.method_1436();
    }

    public boolean isKeyDown(String name) {
        var mapping = mappings.get(name);
        return mapping != null && mapping.method_1434();
    }

    public Map<String, class_304> getMappings() {
        // Returns an immutable snapshot; registrations made later are not reflected in it.
        return Map.copyOf(mappings);
    }
}
