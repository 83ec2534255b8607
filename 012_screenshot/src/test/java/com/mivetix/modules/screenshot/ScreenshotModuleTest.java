/*
 * Exercises the screenshot module end to end on a freshly bootstrapped core, with the home and
 * config directories pointed at a temporary folder and the metadata collector seeded with a fixed
 * position, dimension and biome. Captures land in the gallery, and the editor, export manager and
 * AI helper all address them by entry id, so most tests first look up an entry through its file
 * path. The tests cover capture modes, editing with undo and redo, export formats, imported files,
 * a setting kept across a restart and a corrupt gallery file.
 */
package com.mivetix.modules.screenshot;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.screenshot.capture.ScreenshotCapture.ImageFormat;
import com.mivetix.modules.screenshot.capture.ScreenshotCapture.Screenshot;
import com.mivetix.modules.screenshot.export.ExportManager.ExportFormat;
import com.mivetix.modules.screenshot.gallery.GalleryManager;
import com.mivetix.modules.screenshot.gallery.GalleryManager.ScreenshotEntry;
import com.sksamuel.scrimage.ImmutableImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ScreenshotModuleTest {

    @TempDir
    Path dir;
    MiveTix core;
    ScreenshotModule module;
    String home;

    @BeforeEach
    void load() {
        // The previous home is saved so that stop can restore it, and redirecting it keeps the
        // module's data inside the temporary folder.
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new ScreenshotModule();
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
        // These updates run after enabling, so every capture in a test carries x 10, y 70, z -5,
        // dimension nether and biome basalt_deltas.
        module.getMetadataCollector().updatePosition(10, 70, -5);
        module.getMetadataCollector().updateDimension("nether");
        module.getMetadataCollector().updateBiome("basalt_deltas");
    }

    @AfterEach
    void stop() {
        core.shutdown();
        System.setProperty("user.home", home);
    }

    static BufferedImage read(Path file) throws IOException {
        return ImageIO.read(file.toFile());
    }

    /**
     * Finds the gallery entry for a capture by comparing absolute path strings against every entry
     * an empty search returns, and throws NoSuchElementException if the capture was never
     * registered.
     */
    ScreenshotEntry entryOf(Screenshot shot) {
        return module.getGallery().search("").stream()
                .filter(e -> e.filePath().equals(shot.path().toAbsolutePath().toString())).findFirst().orElseThrow();
    }

    @Test
    void capturesEachModeIntoTheGalleryWithItsMetadata() throws Exception {
        Screenshot standard = module.capture();
        Screenshot hidden = module.captureHudHidden();
        Screenshot cinematic = module.captureCinematic();
        module.quickCapture();

        BufferedImage withHud = read(standard.path());
        assertEquals(1920, withHud.getWidth());
        // Masking with 0xFFFFFF drops the alpha byte, and the same pixel must differ once the HUD
        // is hidden.
        assertEquals(0x303030, withHud.getRGB(960, 1000) & 0xFFFFFF);
        assertNotEquals(0x303030, read(hidden.path()).getRGB(960, 1000) & 0xFFFFFF);
        // The cinematic capture is expected at twice the 1920 width, and its entry reports 2160
        // rather than 1080.
        assertEquals(3840, read(cinematic.path()).getWidth());
        assertEquals(10.0, standard.coordinates().x());

        assertEquals(4, module.getGallery().search("").size());
        ScreenshotEntry entry = entryOf(standard);
        assertEquals(1080, entry.height());
        assertEquals("nether", entry.metadata().get("dimension"));
        assertEquals("basalt_deltas", entry.metadata().get("biome"));
        assertEquals("-5.0", entry.metadata().get("z"));
        assertEquals("unknown", entry.metadata().get("world"), "no world was named");
        assertEquals(2160, entryOf(cinematic).height());

        var advice = module.getAi().suggestComposition(entry.id());
        assertTrue(advice.useRuleOfThirds());
        assertEquals("16:9 widescreen - use panoramic framing", advice.symmetry());
        assertEquals("Use lava flows and fortress corridors as leading lines", advice.leadingLines());
        // The expected crop width of 1728 is nine tenths of the 1920 capture width.
        assertEquals(1728, advice.crop().width());

        BufferedImage thumb = read(module.getGallery().createThumbnail(entry.id(), 320));
        // The thumbnail keeps the 16:9 ratio: 1080 × 320 / 1920 = 180.
        assertEquals(180, thumb.getHeight());

        module.setCaptureFormat(ImageFormat.WEBP);
        ScreenshotEntry webp = entryOf(module.capture());
        assertEquals("webp", webp.format());
        assertEquals(1920, webp.width());
        Path exported = module.getExportManager().export(webp.id(), "webp", 50);
        // The WebP file is read back with Scrimage because the JDK's ImageIO has no built-in WebP
        // reader, and quality 50 must leave the height at 1080.
        assertEquals(1080, ImmutableImage.loader().fromPath(exported).height);
    }

    @Test
    void exportsTheEditedImageInTheChosenFormatAndQuality() throws Exception {
        ScreenshotEntry entry = entryOf(module.captureHudHidden());
        module.getEditor().crop(entry.id(), 0, 0, 800, 600);
        // Crop and filter are two separate edits on one entry, so two undo calls are needed to
        // rewind both.
        module.getEditor().applyFilter(entry.id(), "black_white");

        BufferedImage png = read(module.getExportManager().export(entry.id(), ExportFormat.PNG, 100));
        assertEquals(800, png.getWidth());
        assertEquals(600, png.getHeight());
        int sky = png.getRGB(10, 10);
        // Equal red and blue bytes show that the black_white filter turned the pixel grey.
        assertEquals(sky >> 16 & 0xFF, sky & 0xFF);
        assertNotEquals(0x78A7FF, sky & 0xFFFFFF);

        Path low = module.getExportManager().export(entry.id(), "jpg", 5);
        Path high = module.getExportManager().export(entry.id(), "jpg", 100);
        assertTrue(low.getFileName().toString().endsWith("_export.jpg"));
        // Quality 5 must produce a smaller JPEG than quality 100 of the same edited image.
        assertTrue(Files.size(low) < Files.size(high));
        assertEquals(600, read(high).getHeight());

        module.getEditor().undo(entry.id());
        module.getEditor().undo(entry.id());
        int original = read(module.getExportManager().export(entry.id(), ExportFormat.BMP, 90)).getRGB(10, 10);
        // After both undos the export is uncropped and in colour again, so its red and blue bytes
        // differ.
        assertNotEquals(original >> 16 & 0xFF, original & 0xFF);
    }

    @Test
    void redoRestoresTheEditedState() throws Exception {
        ScreenshotEntry entry = entryOf(module.captureHudHidden());
        module.getEditor().crop(entry.id(), 0, 0, 800, 600);
        module.getEditor().undo(entry.id());
        module.getEditor().redo(entry.id());
        ScreenshotEntry redone = module.getGallery().getEntry(entry.id()).orElseThrow();
        // Redo must restore both the recorded crop metadata and the cropped pixels.
        assertEquals("0,0:800x600", redone.metadata().get("crop"));
        assertEquals(800, read(module.getExportManager().export(entry.id(), ExportFormat.PNG, 100)).getWidth());
    }

    @Test
    void aScreenshotWithNoBiomeGetsNoBiomeTagOrNamedBiome() throws Exception {
        Path imported = Files.createDirectories(dir.resolve("imported"));
        Files.copy(module.capture().path(), imported.resolve("clip.png"));
        // Scanning the folder registers the copied file as a new entry without the collector's
        // metadata, so no biome is known for it.
        ScreenshotEntry entry = module.getGallery().scanDirectory(imported).getFirst();
        assertFalse(module.getAi().autoTag(entry.id()).contains("biome"));
        assertTrue(module.getAi().describeScene(entry.id()).contains("the unknown biome"));
    }

    @Test
    void aRestartKeepsTheChosenCaptureFormat() {
        module.setCaptureFormat(ImageFormat.WEBP);
        // Calling stop and then load builds a new core and module, so the format can only come
        // back from saved state.
        stop();
        load();
        assertEquals(ImageFormat.WEBP, module.getCaptureFormat());
    }

    @Test
    void aTruncatedGalleryFileStillLetsTheGalleryStart() throws Exception {
        Path gallery = module.getDataDir().resolve("gallery");
        Files.writeString(gallery.resolve("gallery_state.json"), "{\"entries\": [");
        // A gallery file cut off mid-array must leave the gallery empty instead of making the
        // constructor throw.
        assertTrue(new GalleryManager(gallery).search("").isEmpty());
    }
}
