/*
 * Boots the core with its config directory in a temporary folder, loads and enables
 * AccessibilityModule, and checks the screen reader queue, colour-blind filtering and config
 * persistence through the module. Each test gets a fresh core, and the module is shut down before
 * the core.
 */
package com.mivetix.modules.accessibility;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.accessibility.colorblind.ColorBlindFilter;
import com.mivetix.modules.accessibility.reader.ScreenReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AccessibilityModuleTest {

    @TempDir
    Path configDir;

    MiveTix core;
    AccessibilityModule module;

    @BeforeEach
    void loadModule() {
        // Set before bootstrap, so the core writes the module config into the temporary folder.
        System.setProperty("hero.client.config.dir", configDir.toString());
        core = MiveTix.bootstrap();
        module = new AccessibilityModule();
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
        assertEquals(ModuleState.ENABLED, core.moduleManager().get(module.id()).orElseThrow().state());
    }

    @AfterEach
    void shutdown() {
        module.onShutdown();
        core.shutdown();
    }

    @Test
    void screenReaderWorksThroughItsQueueAtTheSetRate() throws InterruptedException {
        // With the reader not yet enabled, speak queues nothing.
        module.speak("dropped while the reader is off");
        assertEquals(0, module.getScreenReader().getQueueSize());

        module.setScreenReaderEnabled(true);
        // 8 is above the highest rate, so it is stored as 5.
        module.setTextToSpeechRate(8.0f);
        assertEquals(5.0f, module.getScreenReader().getRate());
        long start = System.nanoTime();
        // 10 characters at rate 5 take max(10 / 75 s, 10 * 20 ms) = 200 ms each.
        for (int i = 0; i < 3; i++) module.speak("0123456789");
        ScreenReader reader = module.getScreenReader();
        // Polls until the queue is empty and nothing is being spoken, failing after 5 s.
        while (reader.getQueueSize() > 0 || reader.isSpeaking()) {
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "queue not worked through");
            Thread.sleep(10);
        }
        // 400 ms is below the 600 ms the three items need, so only a reader that ignores the rate
        // fails this check.
        assertTrue(System.nanoTime() - start >= 400_000_000L, "items were not spoken at the set rate");
    }

    @Test
    void colourBlindModeChangesColoursAsTheFilterComputes() {
        assertEquals(0xFFFF0000, module.filterColorForDisplay(0xFFFF0000));
        // "deutan" maps to DEUTERANOPIA through the short-form prefix check. In the check below,
        // green 178.5 rounds up to 179 (0xB3), and alpha 0x80 is kept.
        module.setColorBlindMode("deutan");
        assertEquals("DEUTERANOPIA", module.getColorBlindMode());
        // Red (255, 0, 0) through the deuteranopia matrix: (0.625 * 255, 0.7 * 255, 0).
        assertEquals(0x809FB300, module.filterColorForDisplay(0x80FF0000));
        module.setColorBlindMode("mono");
        // "mono" selects achromatopsia: each channel becomes 0.299 × 255 = 76.2, rounded to 76
        // (0x4C).
        assertEquals(0xFF4C4C4C, module.filterColorForDisplay(0xFFFF0000));
        module.setColorBlindMode("sepia");
        // An unknown name falls back to NONE.
        assertEquals(ColorBlindFilter.Mode.NONE, module.getColorBlindFilter().getMode());
    }

    @Test
    void settingsAreKeptInTheModuleConfig() {
        // 6 and 0.01 lie outside the allowed ranges; the checks below show them clamped to 4 and
        // 0.1.
        module.setUiScale(6.0f);
        module.setHighContrast(true);
        module.setKeyboardNavigation(false);
        module.setCaptionStyle("LARGE");
        module.setDyslexicFont(true);
        module.setTextToSpeechRate(0.01f);

        // Reads the module's stored config back through the config manager rather than through the
        // module's getters.
        Config config = core.configManager().create("modules", module.id());
        assertEquals(4.0, config.getDouble("uiScale", 0));
        assertTrue(config.getBoolean("highContrast", false));
        assertFalse(config.getBoolean("keyboardNavigation", true));
        assertEquals("LARGE", config.getString("captionStyle", ""));
        assertTrue(config.getBoolean("dyslexicFont", false));
        assertEquals(0.1, config.getDouble("textToSpeechRate", 0), 1e-6);
        assertEquals(4.0, module.getUiScale());
        assertTrue(module.isHighContrast() && module.isDyslexicFontEnabled());
        assertFalse(module.isKeyboardNavigationEnabled());
        assertEquals("LARGE", module.getCaptionStyle());
    }

    @Test
    void savedSettingsAreKeptOnTheNextStart() {
        module.setUiScale(2.0f);
        module.setScreenReaderEnabled(true);
        // Calling the lifecycle methods directly restarts the core with the same temporary config
        // folder; @AfterEach then shuts down the second instance.
        shutdown();
        loadModule();
        assertEquals(2.0, module.getUiScale());
        assertTrue(module.isScreenReaderEnabled());
    }
}
