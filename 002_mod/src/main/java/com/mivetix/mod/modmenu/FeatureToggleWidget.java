/*
 * One row in the feature menu: the feature's name, its description, and a sliding on/off switch. A
 * click flips the row's own flag, pushes it to FeatureRegistry, saves the file immediately and
 * then notifies the owner. Drawing eases the switch's knob toward the flag's position.
 */
package com.mivetix.mod.modmenu;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.ui.AnimationUtil;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public class FeatureToggleWidget extends class_339 {
    private final FeatureRegistry.Feature feature;
    /**
     * This is a local copy that is set once from the constructor argument. It is not read back
     * from FeatureRegistry later.
     */
    private boolean enabled;
    /**
     * Runs from 0 (off) to 1 (on) and drives where the knob is drawn.
     */
    private float togglePosition = 0f;
    private final Runnable onChange;

    public FeatureToggleWidget(int x, int y, int width, int height,
                                FeatureRegistry.Feature feature,
                                boolean initialEnabled, Runnable onChange) {
        super(x, y, width, height, class_2561.method_43470(feature.name()));
        this.feature = feature;
        this.enabled = initialEnabled;
        // Starting at the end position stops the knob from sliding when the row is first drawn.
        this.togglePosition = initialEnabled ? 1f : 0f;
        this.onChange = onChange;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        enabled = !enabled;
        FeatureRegistry.setEnabled(feature.id(), enabled);
        // Every click rewrites the whole properties file.
        FeatureRegistry.save();
        onChange.run();
    }

    @Override
    protected void method_48579(class_332 gui, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        float dt = AnimationUtil.getDelta();
        // The easing factor grows with frame time, so the knob moves at about the same speed
        // whatever the frame rate.
        togglePosition = AnimationUtil.lerp(togglePosition, enabled ? 1f : 0f, dt * 10f);

        // Background
        int bg = this.method_49606() ? 0xFF252545 : 0xFF1E1E35;
        gui.method_25294(method_46426(), method_46427(),
            method_46426() + this.field_22758, method_46427() + this.field_22759, bg);

        // Bottom border
        gui.method_25294(method_46426(), method_46427() + field_22759 - 1,
            method_46426() + field_22758, method_46427() + field_22759, 0xFF2A2A4A);

        // Feature name
        DrawStringCompat.draw(gui, font,
            (enabled ? "§f" : "§7") + feature.name(),
            method_46426() + 6, method_46427() + 5, 0xFFFFFFFF);

        // Description
        DrawStringCompat.draw(gui, font, "§8" + feature.description(),
            method_46426() + 6, method_46427() + 17, 0xFF6B7280);

        // Toggle switch
        int toggleX = method_46426() + this.field_22758 - 38;
        int toggleY = method_46427() + 6;
        int toggleW = 32;
        int toggleH = 16;

        // The knob travels 32 - 18 = 14 pixels. Off, its left edge sits at toggleX + 4. On, it
        // sits at toggleX + 18, so the 10-pixel knob ends 4 pixels inside the 32-pixel track.
        int knobX = (int) (toggleX + 4 + togglePosition * (toggleW - 18));
        int color = enabled ? 0xFF22C55E : 0xFF4B5563;

        // Track
        gui.method_25294(toggleX, toggleY, toggleX + toggleW, toggleY + toggleH, 0xFF0A0A0F);
        gui.method_25294(toggleX + 1, toggleY + 1, toggleX + toggleW - 1, toggleY + toggleH - 1, color);

        // Knob
        gui.method_25294(knobX, toggleY + 3, knobX + 10, toggleY + 13, 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 narration) {
        this.method_37021(narration);
    }

    /**
     * The menu can read the row's local flag and id without asking the registry.
     */
    public boolean isFeatureEnabled() { return enabled; }
    public String getFeatureId() { return feature.id(); }
}
