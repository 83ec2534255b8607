package com.mivetix.mod.screen;

// SKELETON: to be replaced by the real implementation.
public class HeroSocialScreen extends net.minecraft.class_437 {
    public HeroSocialScreen() { super(net.minecraft.class_2561.method_43470("HeroSocialScreen")); }
}
