package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin hook on HUD rendering; currently does nothing.
 * Uses require=0 to make it optional if Minecraft changes.
 */
@Mixin(class_329.class)
public class RenderHUDMixin {
    private static final Logger log = LoggerFactory.getLogger(RenderHUDMixin.class);
    
    /**
     * Runs at HEAD of render, before anything is drawn. The empty body changes nothing, and
     * require = 0 lets loading continue if this signature is absent.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void onRender(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
    }
}
