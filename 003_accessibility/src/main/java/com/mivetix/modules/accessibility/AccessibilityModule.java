package com.mivetix.modules.accessibility;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigValue;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.modules.accessibility.colorblind.ColorBlindFilter;
import com.mivetix.modules.accessibility.reader.ScreenReader;

/**
 * Accessibility Module.
 *
 * IMPLEMENTATION:
 * - Screen reader with text-to-speech queue
 * - Color blind filter modes
 * - UI scaling (0.5x to 4.0x)
 * - High contrast mode
 * - Keyboard navigation
 * - Caption system styles
 * - Text-to-speech rate control
 * - Dyslexic-friendly font option
 */
public class AccessibilityModule implements HeroModule {

    private ScreenReader screenReader;
    private ColorBlindFilter colorBlindFilter;

    // Config values
    private ConfigValue<Boolean> screenReaderEnabled;
    private ConfigValue<String> colorBlindMode;
    private ConfigValue<Double> uiScale;
    private ConfigValue<Boolean> highContrast;
    private ConfigValue<Boolean> keyboardNavigation;
    private ConfigValue<String> captionStyle;
    private ConfigValue<Double> textToSpeechRate;
    private ConfigValue<Boolean> dyslexicFont;
    private boolean enabled;

    @Override public String id() { return "hero:accessibility"; }
    @Override public String name() { return "Accessibility"; }
    @Override public String version() { return "0.2.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.ACCESSIBILITY; }
    @Override public String description() {
        return "Screen reader, color blind modes, UI scaling, keyboard navigation, and accessibility features";
    }
    @Override public String[] authors() { return new String[]{"Hero Client Team"}; }

    @Override
    public void onConfig(Config config) {
        // Initialize config values
        screenReaderEnabled = ConfigValue.of(config, "screenReader", false);
        colorBlindMode = ConfigValue.of(config, "colorBlindMode", "NONE");
        uiScale = ConfigValue.of(config, "uiScale", 1.0);
        highContrast = ConfigValue.of(config, "highContrast", false);
        keyboardNavigation = ConfigValue.of(config, "keyboardNavigation", true);
        captionStyle = ConfigValue.of(config, "captionStyle", "DEFAULT");
        textToSpeechRate = ConfigValue.of(config, "textToSpeechRate", 1.0);
        dyslexicFont = ConfigValue.of(config, "dyslexicFont", false);

        config.set("screenReader", screenReaderEnabled.get());
        config.set("colorBlindMode", colorBlindMode.get());
        config.set("uiScale", uiScale.get());
        config.set("highContrast", highContrast.get());
        config.set("keyboardNavigation", keyboardNavigation.get());
        config.set("captionStyle", captionStyle.get());
        config.set("textToSpeechRate", textToSpeechRate.get());
        config.set("dyslexicFont", dyslexicFont.get());
    }
    @Override public void onServices(ServiceContainer services) { /* no dependencies */ }
    @Override public void onEvents(EventBus eventBus) {
        // No events to subscribe
    }

    @Override
    public void onEnable() {
        // A second call while already enabled returns here, so the existing reader and filter are
        // kept rather than replaced by new instances.
        if (enabled) return;

        // Initialize screen reader
        screenReader = new ScreenReader();

        // Initialize color blind filter
        colorBlindFilter = new ColorBlindFilter();

        // Apply screen reader setting
        if (screenReaderEnabled.get()) {
            // A new ScreenReader starts disabled, so only the true case needs applying.
            screenReader.setEnabled(true);
        }

        // Apply text-to-speech rate
        if (textToSpeechRate != null) {
            screenReader.setRate(textToSpeechRate.get().floatValue());
        }

        // Apply color blind mode
        String modeStr = colorBlindMode != null ? colorBlindMode.get() : "NONE";
        // The stored string is mapped to a Mode by the filter itself, so accepted spellings are
        // defined there.
        ColorBlindFilter.Mode mode = colorBlindFilter.detectMode(modeStr);
        colorBlindFilter.setMode(mode);

        enabled = true;
    }

    @Override
    public void onDisable() {
        // The flag is cleared before the reader is stopped; disabling empties the reader's queue
        // and it stays disabled until setScreenReaderEnabled(true) or a later onEnable.
        enabled = false;

        // Stop screen reader
        if (screenReader != null) {
            screenReader.stop();
            screenReader.setEnabled(false);
        }

        // Color blind filter stays active but can be reset
    }

    @Override
    public void onShutdown() {
        if (screenReader != null) {
            screenReader.shutdown();
        }
    }

    // ========== Public API ==========

    /**
     * Gets the screen reader instance.
     */
    public ScreenReader getScreenReader() {
        return screenReader;
    }

    /**
     * Gets the color blind filter instance.
     */
    public ColorBlindFilter getColorBlindFilter() {
        return colorBlindFilter;
    }

    /**
     * Checks if screen reader is enabled.
     */
    public boolean isScreenReaderEnabled() {
        // Reports false before onEnable even when the stored setting is true, because the reader
        // does not exist yet.
        return screenReader != null && screenReader.isEnabled();
    }

    /**
     * Enables or disables screen reader.
     */
    public void setScreenReaderEnabled(boolean enable) {
        // Before onEnable the reader is null and only the config value changes; onEnable reads
        // that value later and applies it to the new reader.
        if (screenReader != null) {
            screenReader.setEnabled(enable);
        }

        // Null until onConfig has run; setters called earlier change nothing persistent.
        if (screenReaderEnabled != null) {
            screenReaderEnabled.set(enable);
        }
    }

    /**
     * Gets the current color blind mode.
     */
    public String getColorBlindMode() {
        // Falls back to "NONE" until onEnable has created the filter.
        return colorBlindFilter != null
            ? colorBlindFilter.getMode().name()
            : "NONE";
    }

    /**
     * Sets the color blind mode.
     */
    public void setColorBlindMode(String modeStr) {
        if (colorBlindFilter != null) {
            ColorBlindFilter.Mode mode = colorBlindFilter.detectMode(modeStr);
            colorBlindFilter.setMode(mode);
        }

        if (colorBlindMode != null) {
            // The raw argument is stored, not the detected mode's name, so the config value and
            // getColorBlindMode() can differ in spelling.
            colorBlindMode.set(modeStr);
        }
    }

    /**
     * Gets the UI scale factor.
     */
    public double getUiScale() {
        return uiScale != null ? uiScale.get() : 1.0;
    }

    /**
     * Sets the UI scale factor (0.5 to 4.0).
     */
    public void setUiScale(float scale) {
        // Clamped to 0.5 to 4.0, e.g. 6.0 is stored as 4.0 and 0.2 as 0.5.
        float clamped = Math.max(0.5f, Math.min(4.0f, scale));

        if (uiScale != null) {
            // The scale is only stored; nothing in this class applies it to rendering.
            uiScale.set((double) clamped);
        }
    }

    /**
     * Checks if high contrast mode is enabled.
     */
    public boolean isHighContrast() {
        return highContrast != null && highContrast.get();
    }

    /**
     * Sets high contrast mode.
     */
    public void setHighContrast(boolean enabled) {
        if (highContrast != null) {
            highContrast.set(enabled);
        }
    }

    /**
     * Checks if keyboard navigation is enabled.
     */
    public boolean isKeyboardNavigationEnabled() {
        return keyboardNavigation != null && keyboardNavigation.get();
    }

    /**
     * Enables or disables keyboard navigation.
     */
    public void setKeyboardNavigation(boolean enabled) {
        if (keyboardNavigation != null) {
            keyboardNavigation.set(enabled);
        }
    }

    /**
     * Gets the caption style.
     */
    public String getCaptionStyle() {
        return captionStyle != null ? captionStyle.get() : "DEFAULT";
    }

    /**
     * Sets the caption style.
     */
    public void setCaptionStyle(String style) {
        if (captionStyle != null) {
            captionStyle.set(style);
        }
    }

    /**
     * Gets the text-to-speech rate.
     */
    public float getTextToSpeechRate() {
        return textToSpeechRate != null ? textToSpeechRate.get().floatValue() : 1.0f;
    }

    /**
     * Sets the text-to-speech rate (0.1 to 5.0).
     */
    public void setTextToSpeechRate(float rate) {
        // Same bounds as ScreenReader.setRate, so the stored value always matches the rate the
        // reader actually uses, e.g. 8.0 is stored as 5.0.
        float clamped = Math.max(0.1f, Math.min(5.0f, rate));

        if (screenReader != null) {
            // Before onEnable only the config changes; onEnable later passes it to the reader.
            screenReader.setRate(clamped);
        }

        if (textToSpeechRate != null) {
            textToSpeechRate.set((double) clamped);
        }
    }

    /**
     * Checks if dyslexic-friendly font is enabled.
     */
    public boolean isDyslexicFontEnabled() {
        return dyslexicFont != null && dyslexicFont.get();
    }

    /**
     * Sets whether to use a dyslexic-friendly font.
     */
    public void setDyslexicFont(boolean enabled) {
        if (dyslexicFont != null) {
            dyslexicFont.set(enabled);
        }
    }

    /**
     * Filters a color through the color blind filter when it is active.
     */
    public int filterColorForDisplay(int argb) {
        // Colors pass through unchanged before onEnable or while the filter reports itself
        // inactive.
        if (colorBlindFilter != null && colorBlindFilter.isActive()) {
            return colorBlindFilter.filterColor(argb);
        }
        return argb;
    }

    /**
     * Speaks text using the screen reader.
     */
    public void speak(String text) {
        // Text is dropped here rather than queued while the reader is absent or disabled.
        if (screenReader != null && screenReader.isEnabled()) {
            screenReader.speak(text);
        }
    }

    /**
     * Checks if the module is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Fallbacks match the defaults written in onConfig.
        return "AccessibilityModule[enabled=" + enabled
            + ", screenReader=" + (screenReader != null ? screenReader.isEnabled() : false)
            + ", colorBlind=" + (colorBlindFilter != null ? colorBlindFilter.getMode().name() : "NONE")
            + ", uiScale=" + (uiScale != null ? uiScale.get() : 1.0)
            + ", highContrast=" + (highContrast != null ? highContrast.get() : false)
            + ", keyboardNav=" + (keyboardNavigation != null ? keyboardNavigation.get() : true)
            + "]";
    }
}
