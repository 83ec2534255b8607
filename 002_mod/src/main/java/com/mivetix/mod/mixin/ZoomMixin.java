package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.feature.zoom.ZoomFeature;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to override FOV for zoom functionality.
 */
@Mixin(class_757.class)
public class ZoomMixin {
    private static final Logger log = LoggerFactory.getLogger(ZoomMixin.class);
    
    /**
     * RETURN lets the hook read the FOV the game computed. cancellable = true is needed because
     * setReturnValue cancels the callback.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true, require = 0)
    private void onGetFov(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Double> cir) {
        try {
            // The 0.05 floor keeps the divisor away from zero. Example: a computed FOV of 70 with
            // zoom level 4 becomes 17.5.
            if (ZoomFeature.isEnabled() && ZoomFeature.getZoomLevel() > 0.05) {
                // Store current FOV and set to zoomed level
                ZoomFeature.currentFov = cir.getReturnValue();
                cir.setReturnValue(ZoomFeature.currentFov / ZoomFeature.getZoomLevel());
            }
        } catch (Exception e) {
            log.warn("ZoomMixin injection failed", e);
        }
    }
}
