package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.feature.keystrokes.KeystrokesOverlay;

import net.minecraft.class_1269;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to inject mouse click event handling for keystrokes overlay.
 * Uses require=0 to make it optional if Minecraft changes.
 */
@Mixin(class_310.class)
public class MouseClickMixin {
    private static final Logger log = LoggerFactory.getLogger(MouseClickMixin.class);

    /**
     * Inject at startAttack (left click).
     */
    @Inject(method = "startAttack", at = @At("HEAD"), require = 0)
    private void onStartAttack(CallbackInfoReturnable<Boolean> cir) {
        // Exceptions are caught and logged so an overlay failure never reaches the game's attack
        // path.
        try {
            // HEAD runs before the game decides whether an attack happens, so every press is
            // counted. cir is left untouched, so the original return value stands.
            if (KeystrokesOverlay.isEnabled()) {
                KeystrokesOverlay.onLeftClick();
            }
        } catch (Exception e) {
            log.warn("MouseClickMixin startAttack failed", e);
        }
    }

    /**
     * Inject at startUseItem (right click).
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), require = 0)
    private void onStartUseItem(CallbackInfoReturnable<class_1269> cir) {
        // Same pattern for right clicks: counted at HEAD, return value left alone.
        try {
            if (KeystrokesOverlay.isEnabled()) {
                KeystrokesOverlay.onRightClick();
            }
        } catch (Exception e) {
            log.warn("MouseClickMixin startUseItem failed", e);
        }
    }
}
