package com.mivetix.mod.mixin;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.feature.freelook.FreelookFeature;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to apply freelook rotation to camera.
 * Camera.setRotation is looked up once via reflection and cached.
 */
@Mixin(class_4184.class)
public class FreelookMixin {
    private static final Logger log = LoggerFactory.getLogger(FreelookMixin.class);
    
    /**
     * Shared by all instances. It is set on the first active call and stays null if the lookup
     * fails, so the lookup and its warning repeat on later calls.
     */
    private static Method setRotationMethod = null;
    
    /**
     * Injected at RETURN so the freelook angles overwrite whatever rotation setup has just
     * applied.
     */
    @Inject(method = "setup", at = @At("RETURN"), require = 0)
    private void onSetup(class_1922 level, class_1297 entity, boolean detached, boolean thirdPerson, float partialTick, CallbackInfo ci) {
        try {
            if (FreelookFeature.isActive()) {
                if (setRotationMethod == null) {
                    try {
                        setRotationMethod = class_4184.class.getDeclaredMethod("setRotation", float.class, float.class);
                        setRotationMethod.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        log.warn("Freelook: Camera.setRotation not found");
                        return;
                    }
                }
                // Inside a mixin, this is the target instance at runtime, so the call rotates the
                // camera being set up.
                setRotationMethod.invoke(this, FreelookFeature.getCameraYaw(), FreelookFeature.getCameraPitch());
            }
        } catch (Exception e) {
            log.warn("FreelookMixin injection failed", e);
        }
    }
}
