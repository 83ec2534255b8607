package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import com.mivetix.mod.feature.fullbright.FullbrightFeature;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin hook on the lightmap texture update for fullbright: while fullbright is on, the update
 * runs with the gamma raised to full.
 * Uses require=0 to make it optional.
 */
@Mixin(class_765.class)
public class FullbrightMixin {
    private static final Logger log = LoggerFactory.getLogger(FullbrightMixin.class);
    
    /**
     * Runs at HEAD, before the update. With require = 0, a missing updateLightTexture target is
     * skipped at load instead of failing the mixin.
     */
    @Inject(method = "updateLightTexture", at = @At("HEAD"), require = 0)
    private void onUpdateLightTexture(float tickDelta, CallbackInfo ci) {
        try {
            FullbrightFeature.apply();
        } catch (Exception e) {
            log.warn("FullbrightMixin injection failed", e);
        }
    }
}
