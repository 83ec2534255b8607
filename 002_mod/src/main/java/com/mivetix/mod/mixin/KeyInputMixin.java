package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
/**
 * Mixin to inject custom keybind handling.
 * Uses require=0 to make it optional if Minecraft changes.
 */
public class KeyInputMixin {
    private static final Logger log = LoggerFactory.getLogger(KeyInputMixin.class);

    /**
     * HEAD sees every key event before the game handles it, including releases as reported by
     * action. ci is never cancelled, so the game still processes each key.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), require = 0)
    private void onKeyPress(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // Stops a logging failure from spreading into the game's key handling.
        try {
            // For now, just log key events for debugging
            log.info("Key event: key={}, action={}, mods={}", key, action, modifiers);
        } catch (Exception e) {
            log.warn("KeyInputMixin injection failed", e);
        }
    }
}
