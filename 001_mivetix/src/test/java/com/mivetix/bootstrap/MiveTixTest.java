/*
 * Checks one full run of the single MiveTix core: bootstrap reaches ENABLED with its services
 * registered, a second bootstrap is refused, and shutdown runs hooks and sets the phase. A config
 * value saved at shutdown is then read by the next bootstrap.
 */
package com.mivetix.bootstrap;

import com.mivetix.api.config.Config;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.lifecycle.Lifecycle;
import com.mivetix.api.lifecycle.Phase;
import com.mivetix.api.module.ModuleManager;
import com.mivetix.core.module.ModuleLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MiveTixTest {

    @TempDir
    Path configDir;

    @BeforeEach
    void pointConfigAtTempDir() {
        // Sends config files to the temp folder before each bootstrap, so the settings.json check
        // below looks there.
        System.setProperty("hero.client.config.dir", configDir.toString());
    }

    @AfterEach
    void stop() {
        // getInstance throws IllegalStateException when no core is running, as checked below, so a
        // test that already shut down passes through.
        try {
            MiveTix.getInstance().shutdown();
        } catch (IllegalStateException notRunning) {
            // already shut down
        }
    }

    @Test
    void bootstrapRunsThePhasesAndShutdownSavesConfigForTheNextStart() {
        MiveTix core = MiveTix.bootstrap();
        assertTrue(core.isRunning());
        assertEquals(Phase.ENABLED, core.lifecycleManager().currentPhase());
        assertSame(core.eventBus(), core.services().require(EventBus.class));
        assertSame(core.moduleManager(), core.services().require(ModuleManager.class));
        assertTrue(core.services().get(ModuleLoader.class).isPresent());
        assertThrows(IllegalStateException.class, MiveTix::bootstrap);

        List<String> calls = new ArrayList<>();
        // A listener registered after bootstrap still gets onShutdown.
        core.lifecycleManager().register(new Lifecycle() {
            @Override
            public void onShutdown() {
                calls.add("shutdown");
            }
        });
        Config config = core.configManager().create("client", "settings");
        config.set("volume", 7);
        core.shutdown();

        assertEquals(List.of("shutdown"), calls);
        assertEquals(Phase.SHUTDOWN, core.lifecycleManager().currentPhase());
        assertFalse(core.isRunning());
        assertTrue(Files.exists(configDir.resolve("client").resolve("settings.json")));
        assertThrows(IllegalStateException.class, MiveTix::getInstance);

        // Left running here; the AfterEach method shuts it down.
        MiveTix next = MiveTix.bootstrap();
        // The 7 set before shutdown comes back from disk; 0 is only the fallback default.
        assertEquals(7, next.configManager().create("client", "settings").getInt("volume", 0));
    }
}
