package com.mivetix.mod.screen;

// SKELETON: to be replaced by the real implementation.
public class HeroVoiceScreen extends net.minecraft.class_437 {
    public HeroVoiceScreen() { super(net.minecraft.class_2561.method_43470("HeroVoiceScreen")); }
}
