/*
 * Takes screenshots and lists them through the screenshot module, which is looked up by id and
 * used only while its container is enabled. Before each capture the module's metadata collector
 * gets the player's position, dimension, biome and world time, so the shot carries them. A capture
 * ends with a log line and a success notification. Without the module, capture only logs a warning
 * and listNames gives an empty list.
 */
package com.mivetix.mod.feature.screenshot;

import com.mivetix.api.module.ModuleContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.feature.notification.NotificationManager;
import com.mivetix.modules.screenshot.MetadataCollector;
import com.mivetix.modules.screenshot.ScreenshotModule;
import com.mivetix.modules.screenshot.capture.ScreenshotCapture;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Screenshots through the loaded screenshot module ("hero:screenshot"): a capture carries where
 * the player stands, and the gallery lists what was taken.
 */
public class ScreenshotManager {
    private static final Logger log = LoggerFactory.getLogger(ScreenshotManager.class);

    /**
     * Empty when no module is registered under this id or its container is disabled; the cast
     * expects that container to hold a ScreenshotModule.
     */
    private static Optional<ScreenshotModule> module() {
        return MiveTix.getInstance().moduleManager().get("hero:screenshot")
                .filter(ModuleContainer::isEnabled)
                .map(c -> (ScreenshotModule) c.module());
    }

    public static void capture() {
        ScreenshotModule module = module().orElse(null);
        if (module == null) {
            log.warn("Screenshot module is not loaded");
            return;
        }
        // With no player the metadata updates are skipped, but the capture still runs.
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            MetadataCollector metadata = module.getMetadataCollector();
            metadata.updatePosition(player.method_23317(), player.method_23318(), player.method_23321());
            metadata.updateDimension(path(player.method_37908().method_27983().method_29177()));
            // Floors each coordinate, so x = -0.5 gives block -1, where a plain int cast would
            // give 0.
            class_2338 pos = new class_2338((int) Math.floor(player.method_23317()), (int) Math.floor(player.method_23318()),
                    (int) Math.floor(player.method_23321()));
            // When the biome holder has no key, the biome is left untouched.
            player.method_37908().method_23753(pos).method_40230()
                    .ifPresent(key -> metadata.updateBiome(path(key.method_29177())));
            metadata.updateWorldTime(player.method_37908().method_8532());
        }
        ScreenshotCapture.Screenshot shot = module.capture();
        log.info("Screenshot saved to {}", shot.path());
        NotificationManager.success("Screenshot saved: " + shot.path().getFileName());
    }

    /** An id without its namespace, as the metadata names dimensions and biomes: "plains". */
    private static String path(class_2960 id) {
        // Without a colon, indexOf gives -1, so substring(0) keeps the whole id;
        // "minecraft:the_nether" gives "the_nether".
        String text = id.toString();
        return text.substring(text.indexOf(':') + 1);
    }

    /** The gallery's screenshots by file name, newest first. */
    public static List<String> listNames() {
        // Each gallery entry is cut down to its file name, so the folders are dropped from the
        // list.
        return module().map(m -> m.getGallery().sortBy("date", false).stream()
                .map(e -> Path.of(e.filePath()).getFileName().toString()).toList()).orElse(List.of());
    }
}
