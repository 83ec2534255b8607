/*
 * Exercises the resource pack module after loading and enabling it in a bootstrapped core whose
 * config dir is redirected to a temporary folder. The pack helper builds a small pack folder: a
 * pack.mcmeta with format 15, blank square PNG textures of the given sizes and the shared stone
 * model. The tests then load such packs from a folder or a zip, index, merge and compare them,
 * stitch atlases, export OBJ, validate, update metadata, back up and export. The MODEL text hits
 * parsing edge cases: a "bottom" face key, a face without uv, and an element rotation.
 */
package com.mivetix.modules.resourcepack;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.resourcepack.index.AssetIndex;
import com.mivetix.modules.resourcepack.merger.MergeStrategy;
import com.mivetix.modules.resourcepack.model.Direction;
import com.mivetix.modules.resourcepack.model.Model;
import com.mivetix.modules.resourcepack.model.PackDiff;
import com.mivetix.modules.resourcepack.model.ResourcePack;
import com.mivetix.modules.resourcepack.model.TextureAtlas;
import com.mivetix.modules.resourcepack.validation.PackValidator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class ResourcePackModuleTest {

    /**
     * The element is half height (y runs to 8) and has only two faces. The "bottom" key must come
     * out as DOWN, which Direction.fromString maps, and the rotation is 45 degrees about y.
     */
    static final String MODEL = """
            {"parent":"block/cube_all","textures":{"all":"minecraft:block/stone"},
             "elements":[{"from":[0,0,0],"to":[16,8,16],
               "faces":{"north":{"uv":[0,0,16,8],"texture":"#all","cullface":"north"},"bottom":{"texture":"#all"}},
               "rotation":{"origin":[8,8,8],"axis":"y","angle":45}}]}""";

    @TempDir
    Path dir;
    MiveTix core;
    ResourcePackModule module;

    @BeforeEach
    void load() {
        // Set before bootstrap, so the core starts with the temporary config folder.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new ResourcePackModule();
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    /**
     * The name becomes both the folder and the description. Each map entry gives a texture name
     * and its square side in pixels, and an empty map still yields a pack with mcmeta and the
     * stone model.
     */
    Path pack(String name, Map<String, Integer> textures) throws IOException {
        Path root = dir.resolve(name);
        Path assets = Files.createDirectories(root.resolve("assets/minecraft/textures/block"));
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"" + name + "\"}}");
        for (var texture : textures.entrySet()) {
            ImageIO.write(new BufferedImage(texture.getValue(), texture.getValue(), BufferedImage.TYPE_INT_ARGB), "png",
                    assets.resolve(texture.getKey() + ".png").toFile());
        }
        Files.createDirectories(root.resolve("assets/minecraft/models/block"));
        Files.writeString(root.resolve("assets/minecraft/models/block/stone.json"), MODEL);
        return root;
    }

    @Test
    void loadsIndexesMergesComparesAndExportsPacks() throws Exception {
        Path base = pack("Base", Map.of("stone", 16));
        Path hd = pack("HD", Map.of("stone", 32, "dirt", 32));
        Path zip = dir.resolve("hd.zip");
        // Zipping the HD folder lets loadPack be tested on an archive; the assertion below expects
        // the pack name to be "hd", taken from the zip's file name.
        module.getExportManager().exportToZip(hd, zip);

        ResourcePack fromFolder = module.loadPack(base.toString());
        ResourcePack fromZip = module.loadPack(zip.toString());
        assertEquals(15, fromFolder.format());
        assertEquals("hd", fromZip.name());
        assertEquals(2, fromZip.textures().size());
        assertEquals(16, module.getTexture("minecraft:block/stone").width());
        Model model = module.getModel("minecraft:block/stone");
        assertEquals(8, model.elements().get(0).toY());
        // The JSON keys "north" and "bottom" must become NORTH and DOWN.
        assertEquals(Set.of(Direction.NORTH, Direction.DOWN), model.elements().get(0).faces().keySet());
        assertEquals(45, model.elements().get(0).rotation().angle());
        // "#all" is resolved through the model's textures map to the stone texture id.
        assertEquals("minecraft:block/stone", model.resolveTextureReference("#all"));
        // The exporter must write the face under its canonical key "down" and not the source's
        // "bottom".
        assertTrue(module.getModelExporter().toJson(model).contains("\"down\""));

        module.getAssetIndex().indexPack(base, "base");
        assertTrue(module.getAssetIndex().getAsset("minecraft", "textures/block/stone.png").isPresent());
        // Base holds only stone.json, so exactly one model is indexed.
        assertEquals(1, module.getAssetIndex().getByType(AssetIndex.AssetType.MODEL).size());

        // HD comes first in the list. SMART_MERGE must keep its 32 px stone, while KEEP_TOP must
        // keep Base's 16 px one. In both cases stone appears once, so two textures remain.
        ResourcePack smart = module.getPackMerger().merge(List.of(fromZip, fromFolder), MergeStrategy.SMART_MERGE);
        assertEquals(32, smart.textures().stream().filter(t -> t.id().equals("minecraft:block/stone")).findFirst().orElseThrow().width());
        ResourcePack keepTop = module.getPackMerger().merge(List.of(fromZip, fromFolder), MergeStrategy.KEEP_TOP);
        assertEquals(16, keepTop.textures().stream().filter(t -> t.id().equals("minecraft:block/stone")).findFirst().orElseThrow().width());
        assertEquals(2, smart.textures().size());

        // Compared with Base, HD adds dirt and has a stone texture of a different size (16 vs 32).
        // The stone model text is the same in both, which gives the single match.
        PackDiff diff = module.getPackComparer().compare(fromFolder, fromZip);
        assertEquals(Set.of("texture minecraft:block/dirt"), diff.onlyInB());
        assertEquals(Set.of("texture minecraft:block/stone"), diff.different().keySet());
        assertEquals(1, diff.sameCount(), "the stone model is the same in both");

        Map<String, BufferedImage> images = new LinkedHashMap<>();
        images.put("stone", new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
        images.put("dirt", new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        // The LinkedHashMap keeps stone before dirt. In a 64 by 32 atlas, the 32 px stone takes
        // the left half, so dirt must start at x = 32.
        TextureAtlas atlas = module.getAtlasViewer().buildAtlas(64, 32, images);
        assertEquals(32, module.getAtlasViewer().getRegion(atlas, "dirt").x());
        // The stitched bytes are decoded back into an image; its width must equal the atlas width
        // of 64.
        BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(
                module.getAtlasViewer().stitchImages(atlas, images).toByteArray()));
        assertEquals(64, sheet.getWidth());

        module.getPreviewEngine().watchPack("base", base);
        var preview = module.getPreviewEngine().requestReload("base");
        // Base has one texture and one model, so the reload preview must count one of each.
        assertEquals(1, preview.textureCount());
        assertEquals(1, preview.modelCount());
    }

    @Test
    void eachObjFaceGetsTheNormalOfItsOwnDirection() throws Exception {
        module.loadPack(pack("Base", Map.of("stone", 16)).toString());
        List<String> lines = module.getModelExporter().toObj(module.getModel("minecraft:block/stone")).lines().toList();
        List<String> normals = lines.stream().filter(l -> l.startsWith("vn ")).map(l -> l.substring(3)).toList();
        // The number after the last slash of a face line is its 1-based normal index. It is used
        // to look up that vn line, so each face yields the normal it actually references.
        List<String> faceNormals = lines.stream().filter(l -> l.startsWith("f "))
                .map(l -> normals.get(Integer.parseInt(l.substring(l.lastIndexOf('/') + 1)) - 1)).toList();
        // Faces in order: z=0 (north), z=1 (south), x=0 (west), x=1 (east), y=0 (down), y=top (up).
        assertEquals(List.of("0 0 -1", "0 0 1", "-1 0 0", "1 0 0", "0 -1 0", "0 1 0"), faceNormals);
    }

    @Test
    void aRefreshKeepsAPackTheUserDisabled() throws Exception {
        pack("Base", Map.of("stone", 16));
        var registry = module.getRegistry();
        // Scanning the temporary folder registers the Base pack folder; disabling it and
        // refreshing must not re-enable it.
        registry.scanAndRegister(dir);
        String id = registry.getAll().get(0).id();
        registry.setEnabled(id, false);
        registry.refreshAll();
        assertFalse(registry.get(id).orElseThrow().enabled());
    }

    @Test
    void validationReportsTheProblemsOfAPack() throws Exception {
        Path good = pack("Good", Map.of("stone", 16));
        assertTrue(module.getValidator().validate(good).valid());

        // A 15 px texture and a truncated model file give the validator two separate problems to
        // report.
        Path bad = pack("Bad", Map.of("odd", 15));
        Files.writeString(bad.resolve("assets/minecraft/models/block/broken.json"), "{\"parent\": ");
        PackValidator.ValidationReport report = module.getValidator().validate(bad);
        assertFalse(report.valid());
        // The truncated JSON must be reported as an ERROR against broken.json. The issue list is
        // printed when the check fails.
        assertTrue(report.issues().stream().anyMatch(i -> i.path().contains("broken.json")
                && i.level() == PackValidator.IssueLevel.ERROR), report.issues().toString());
        assertTrue(report.issues().stream().anyMatch(i -> i.path().contains("odd.png")), report.issues().toString());
    }

    @Test
    void updatingTheDescriptionKeepsTheCustomSection() throws Exception {
        Path root = pack("Custom", Map.of());
        // The mcmeta is rewritten to add a custom section next to pack, and that section must
        // survive a description update.
        Files.writeString(root.resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":15,\"description\":\"a\"},\"custom\":{\"author\":\"Steve\"}}");
        module.getMetadataManager().updateDescription(root, "b");
        assertEquals(Map.of("author", "Steve"), module.getMetadataManager().readMetadata(root).custom());
    }

    @Test
    void aBackupThatLeavesAFileOutFails() throws Exception {
        Path root = pack("Linked", Map.of("stone", 16));
        // The link points at a file that is never created, so it dangles. The backup must fail
        // with an IOException because it cannot include the file.
        Files.createSymbolicLink(root.resolve("assets/minecraft/textures/block/moved.png"), dir.resolve("moved.png"));
        assertThrows(IOException.class, () -> module.getExportManager().createBackup(root));
    }

    @Test
    void aMinifiedExportKeepsTheTextAssets() throws Exception {
        // A pack with no textures and only a .txt asset; the minified zip must still contain that
        // text file.
        Path root = pack("Texts", Map.of());
        Files.createDirectories(root.resolve("assets/minecraft/texts"));
        Files.writeString(root.resolve("assets/minecraft/texts/splashes.txt"), "Hello!");
        module.getExportManager().exportMinified(root, dir.resolve("min.zip"));
        try (ZipFile zip = new ZipFile(dir.resolve("min.zip").toFile())) {
            assertNotNull(zip.getEntry("assets/minecraft/texts/splashes.txt"));
        }
    }
}
