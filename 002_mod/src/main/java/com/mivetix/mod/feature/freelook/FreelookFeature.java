package com.mivetix.mod.feature.freelook;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Looks around without turning the player: while the feature is on and its key is held, the
 * camera follows its own yaw and pitch, which start from the player's view.
 */
public class FreelookFeature {
    private static final Logger log = LoggerFactory.getLogger(FreelookFeature.class);
    private static boolean enabled = false;
    private static boolean held = false;
    private static float cameraYaw;
    private static float cameraPitch;

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Freelook {}", v ? "enabled" : "disabled"); }
    public static void toggle() { setEnabled(!enabled); }

    /** True while the feature is on and its key is held. */
    public static boolean isActive() { return enabled && held; }

    /**
     * Called every tick with the key's state. Pressing it starts the camera at the player's
     * current view.
     */
    public static void setActive(boolean keyDown) {
        if (keyDown && !held) {
            var player = net.minecraft.class_310.method_1551().field_1724;
            if (player != null) {
                cameraYaw = player.method_36454();
                cameraPitch = player.method_36455();
            }
        }
        held = keyDown;
    }

    public static float getCameraYaw() { return cameraYaw; }
    public static float getCameraPitch() { return cameraPitch; }
    public static void addCameraYaw(float delta) { cameraYaw += delta; }
    /** Pitch stays between -90 (straight up) and 90 (straight down). */
    public static void addCameraPitch(float delta) { cameraPitch = Math.max(-90f, Math.min(90f, cameraPitch + delta)); }
}
