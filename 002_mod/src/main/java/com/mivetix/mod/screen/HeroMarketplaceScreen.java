package com.mivetix.mod.screen;

// SKELETON: to be replaced by the real implementation.
public class HeroMarketplaceScreen extends net.minecraft.class_437 {
    public HeroMarketplaceScreen() { super(net.minecraft.class_2561.method_43470("HeroMarketplaceScreen")); }
}
