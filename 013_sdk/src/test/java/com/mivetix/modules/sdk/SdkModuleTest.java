/*
 * Exercises the SDK module on a bootstrapped core whose home and config directories sit in a
 * temporary folder. Plugins registered through the SDK go to the core's own plugin manager, and
 * jar loading runs through that same manager. Other tests cover event bus priority and cancelling,
 * the event catalogue, UI extension registries, generated docs and manifests, and what disabling
 * the module clears. Each test gets a fresh core, and stop restores the real home.
 */
package com.mivetix.modules.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivetix.api.event.EventPriority;
import com.mivetix.api.event.chat.ChatEvent;
import com.mivetix.api.event.tick.TickEvent;
import com.mivetix.api.lifecycle.LifecycleEvent;
import com.mivetix.api.module.ModuleState;
import com.mivetix.api.plugin.PluginManager;
import com.mivetix.api.plugin.PluginMetadata;
import com.mivetix.api.ui.Component;
import com.mivetix.api.ui.Screen;
import com.mivetix.api.ui.Theme;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.util.Version;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.plugin.AbstractPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SdkModuleTest {

    @TempDir
    Path dir;
    MiveTix core;
    SdkModule module;
    String home;

    /**
     * Minimal plugin with fixed id demo:counter and version 1.2.0, where enables counts onEnable
     * calls so a test can check that registration enabled it exactly once.
     */
    static class CounterPlugin extends AbstractPlugin {
        int enables;

        CounterPlugin() {
            metadata = new PluginMetadata("demo:counter", "Counter", Version.parse("1.2.0"), "Counts",
                    Set.of("Ann"), Set.of(), Set.of(), "MIT", "", "", Version.parse("0.1.0"), Set.of(), Set.of("fabric"));
        }

        @Override
        public void onEnable() { enables++; }
    }

    /**
     * Named in the services file of the jar built below; unlike its parent it is public and has a
     * public no-argument constructor, as java.util.ServiceLoader requires of providers.
     */
    public static class JarPlugin extends CounterPlugin {
        public JarPlugin() { }
    }

    @BeforeEach
    void load() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new SdkModule();
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
    }

    @AfterEach
    void stop() {
        core.shutdown();
        System.setProperty("user.home", home);
    }

    @Test
    void registersAndEnablesAPluginThroughTheCorePluginManager() {
        CounterPlugin plugin = new CounterPlugin();
        module.getPluginSdk().registerPlugin(plugin);
        PluginManager manager = core.services().require(PluginManager.class);
        // The SDK hands out the core's own PluginManager instance.
        assertSame(manager, module.getPluginSdk().getPluginManager());
        assertSame(plugin, manager.get("demo:counter").orElseThrow());
        assertEquals("1.2.0", plugin.version());
        assertEquals(1, plugin.enables);
        assertEquals(1, manager.enabledCount());
        // A second plugin with the same id is rejected.
        assertThrows(IllegalArgumentException.class, () -> module.getPluginSdk().registerPlugin(new CounterPlugin()));
    }

    @Test
    void loadsThePluginsTheJarsOfAFolderName() throws Exception {
        Path jar = Files.createDirectories(dir.resolve("plugins")).resolve("counter.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/services/com.mivetix.api.plugin.Plugin"));
            // The leading # line is a comment the loader must skip, so only the class-name line
            // names a provider.
            out.write(("# the plugin\n" + JarPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A file with a .jar name but no zip content must not stop the real jar from loading.
        Files.writeString(dir.resolve("plugins/notes.jar"), "not a jar");
        PluginManager manager = module.getPluginSdk().getPluginManager();
        manager.loadFromDirectory(dir.resolve("plugins"));
        assertInstanceOf(JarPlugin.class, manager.get("demo:counter").orElseThrow());
        assertEquals(List.of(manager.get("demo:counter").get()), manager.getLoaded());
        // Loading from a directory registers the plugin without enabling it.
        assertEquals(0, manager.enabledCount());
    }

    @Test
    void subscribesAndPostsEventsByPriorityWithCancelling() {
        List<String> seen = new ArrayList<>();
        var bus = module.getPluginSdk().getEventBus();
        bus.register(ChatEvent.class, EventPriority.HIGH, e -> seen.add("high"));
        bus.register(ChatEvent.class, EventPriority.LOW, e -> { seen.add("low"); e.cancel(); });
        bus.register(ChatEvent.class, e -> seen.add("normal"));
        assertTrue(bus.post(new ChatEvent()).isCancelled());
        // The expected list fixes both the order in which handlers run and which of them still run
        // once the LOW handler cancels, while post still returns the event marked cancelled.
        assertEquals(List.of("low", "normal"), seen);

        EventApi api = module.getEventApi();
        assertTrue(api.getEventTypes().containsAll(List.of(ChatEvent.class, TickEvent.class, LifecycleEvent.class)));
        // The catalogue holds 16 event types, the same count the generated docs report below.
        assertEquals(16, api.getEventTypes().size());
        assertTrue(api.getEventDoc(ChatEvent.class).contains("Cancellable: true"));
        assertTrue(api.getEventDoc(TickEvent.class).contains("Cancellable: false"));
        assertTrue(api.getEventBusStatus().startsWith("EventBus active with "));
    }

    @Test
    void addsUiExtensions() {
        UiExtensionPoint ui = module.getUiExtensionPoint();
        Screen screen = new Screen() { };
        Component button = new Component() { };
        ui.registerScreen("settings", () -> screen);
        ui.registerComponent("button", s -> button);
        ui.registerTheme(() -> "dark");
        assertSame(screen, ui.createScreen("settings"));
        // A component factory receives the screen it is built for and here returns the registered
        // instance.
        assertSame(button, ui.getRegisteredComponents().get("button").apply(screen));
        assertEquals("dark", ui.getRegisteredThemes().get(0).id());
        ui.unregisterTheme("dark");
        // Themes are removed by the id their supplier reports.
        assertEquals(0, ui.registeredThemeCount());
        assertThrows(IllegalArgumentException.class, () -> ui.registerScreen(" ", () -> screen));
        // A blank id is rejected, while an unknown id returns null.
        assertNull(ui.createScreen("missing"));

        Component kept = new Component() { };
        ui.registerHudElement(() -> button);
        ui.registerHudElement(() -> kept);
        ui.unregisterHudElement("hud_0");
        ui.registerHudElement(() -> button);
        // HUD elements get the ids hud_0 and hud_1 in order, and removing hud_0 must not let the
        // next registration overwrite hud_1, which leaves two elements.
        assertSame(kept, ui.getRegisteredHudElements().get("hud_1").get());
        assertEquals(2, ui.registeredHudElementCount());
    }

    @Test
    void generatesDocsAndAPluginManifest() throws Exception {
        String docs = module.getGeneratedDocs();
        assertTrue(docs.contains("Known Event Types: 16"));
        // The docs are also written to .mivetix/docs under the redirected home.
        assertEquals(docs, Files.readString(dir.resolve(".mivetix/docs/sdk-documentation.txt")));

        // The name contains quotes, so parsing the result with Gson checks that they were escaped
        // into valid JSON.
        String manifest = module.generateManifest(Map.of("id", "demo:counter", "name", "Say \"hi\"",
                "authors", List.of("Ann", "Bo")));
        JsonObject json = JsonParser.parseString(manifest).getAsJsonObject();
        assertEquals("demo:counter", json.get("id").getAsString());
        assertEquals("Say \"hi\"", json.get("name").getAsString());
        assertEquals(2, json.getAsJsonArray("authors").size());
        // An author name containing a space stays a single array element.
        assertEquals("Ann Lee", JsonParser.parseString(module.generateManifest(Map.of("authors", List.of("Ann Lee"))))
                .getAsJsonObject().getAsJsonArray("authors").get(0).getAsString());
        // Three loader types appear even though the input map supplied none.
        assertEquals(3, json.getAsJsonArray("loaderTypes").size());
        // The manifest hash is expected to be a 64-character string.
        assertEquals(64, module.getPluginSdk().getManifestHash().length());
    }

    @Test
    void disablingClearsTheExtensions() {
        module.getUiExtensionPoint().registerDockPanel("p", () -> new Component() { });
        core.moduleManager().get(module.id()).orElseThrow().disable();
        assertEquals(ModuleState.DISABLED, core.moduleManager().get(module.id()).orElseThrow().state());
        // Disabling must empty the dock panel registry and clear the generated docs.
        assertEquals(0, module.getUiExtensionPoint().registeredDockPanelCount());
        assertEquals("", module.getGeneratedDocs());
    }
}
