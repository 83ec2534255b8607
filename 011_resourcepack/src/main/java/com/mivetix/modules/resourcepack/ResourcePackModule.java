/*
 * Builds the resource-pack toolset when enabled, loads packs found in a configured directory into
 * an in-memory list, and exposes those tools plus texture and model lookups over the loaded packs.
 * onConfig must run before onEnable, because onEnable reads every setting from the stored config.
 * onEnable creates the tools, then optionally scans the registry, then loads each subfolder
 * (registering, validating and indexing it), then loads each .zip (list only), and finally starts
 * watching the directory. onDisable clears and nulls the tools, so getters return null afterwards
 * and calls such as loadPack or quickValidate need the module to be enabled.
 */
package com.mivetix.modules.resourcepack;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.resourcepack.atlas.AtlasViewer;
import com.mivetix.modules.resourcepack.export.PackExportManager;
import com.mivetix.modules.resourcepack.index.AssetIndex;
import com.mivetix.modules.resourcepack.loader.PackLoader;
import com.mivetix.modules.resourcepack.merger.MergeStrategy;
import com.mivetix.modules.resourcepack.merger.PackComparer;
import com.mivetix.modules.resourcepack.merger.PackMerger;
import com.mivetix.modules.resourcepack.meta.MetadataManager;
import com.mivetix.modules.resourcepack.model.Model;
import com.mivetix.modules.resourcepack.model.ModelExporter;
import com.mivetix.modules.resourcepack.model.ModelParser;
import com.mivetix.modules.resourcepack.model.ResourcePack;
import com.mivetix.modules.resourcepack.model.TextureEntry;
import com.mivetix.modules.resourcepack.preview.PreviewEngine;
import com.mivetix.modules.resourcepack.registry.PackRegistry;
import com.mivetix.modules.resourcepack.validation.PackValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class ResourcePackModule implements HeroModule {

    private PackLoader packLoader;
    private PackMerger packMerger;
    private PackComparer packComparer;
    private ModelParser modelParser;
    private ModelExporter modelExporter;
    private AtlasViewer atlasViewer;
    private PackRegistry packRegistry;
    private MetadataManager metadataManager;
    private PackValidator packValidator;
    private AssetIndex assetIndex;
    private PreviewEngine previewEngine;
    private PackExportManager packExportManager;
    /**
     * Shared by onEnable, loadPack and the lookups; insertion order decides which pack wins in
     * getTexture and getModel, and onEnable adds folders before zips.
     */
    private final List<ResourcePack> loadedPacks = new ArrayList<>();
    private Config config;

    @Override
    public String id() {
        return "hero:resourcepack";
    }

    @Override
    public String name() {
        return "Resource Pack Studio";
    }

    @Override
    public String version() {
        return "0.2.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.RESOURCE_PACK;
    }

    @Override
    public String description() {
        return "Texture browser, pack comparison, merging, model/font editing, validation, preview, export";
    }

    @Override
    public void onConfig(Config config) {
        // Each set writes back either the stored value or the default, so afterwards every key is
        // present explicitly; for example a missing previewPollMs is stored as 2000.
        this.config = config;
        config.set("livePreview", config.getBoolean("livePreview", true));
        config.set("autoReload", config.getBoolean("autoReload", true));
        config.set("defaultPackDir", config.getString("defaultPackDir", "resourcepacks"));
        config.set("mergeStrategy", config.getString("mergeStrategy", MergeStrategy.SMART_MERGE.name()));
        config.set("scanOnStartup", config.getBoolean("scanOnStartup", true));
        config.set("validateOnLoad", config.getBoolean("validateOnLoad", true));
        config.set("backupBeforeEdit", config.getBoolean("backupBeforeEdit", true));
        config.set("watchEnabled", config.getBoolean("watchEnabled", true));
        config.set("previewPollMs", config.getInt("previewPollMs", 2000));
    }

    @Override
    public void onEnable() {
        packLoader = new PackLoader();
        packMerger = new PackMerger();
        packComparer = new PackComparer();
        modelParser = new ModelParser();
        modelExporter = new ModelExporter();
        atlasViewer = new AtlasViewer();
        packRegistry = new PackRegistry();
        metadataManager = new MetadataManager();
        packValidator = new PackValidator();
        assetIndex = new AssetIndex();
        previewEngine = new PreviewEngine();
        packExportManager = new PackExportManager();

        // Configure preview engine auto-reload
        previewEngine.setAutoReload(config.getBoolean("autoReload", true));

        // Discover and index packs from default directory
        String defaultDir = config.getString("defaultPackDir", "resourcepacks");
        Path packDir = Paths.get(defaultDir);

        // The registry scan needs both the scanOnStartup flag and an existing directory; the
        // folder loop below registers descriptors regardless of this flag.
        if (config.getBoolean("scanOnStartup", true) && Files.isDirectory(packDir)) {
            packRegistry.scanAndRegister(packDir);
        }

        // Load packs from the directory
        if (Files.isDirectory(packDir)) {
            // An IOException from listing either directory stream ends the rest of the loading
            // here, but packs already added stay in loadedPacks.
            try {
                // Files.list only returns direct children, not nested folders; the
                // try-with-resources closes the directory stream.
                try (Stream<Path> dirs = Files.list(packDir)) {
                    dirs
                        .filter(Files::isDirectory)
                        .forEach(dir -> {
                            try {
                                // If loading throws IOException, the catch below skips the whole
                                // folder, so it is not registered, validated or indexed.
                                ResourcePack pack = packLoader.loadFromFolder(dir);
                                // The descriptor id is the sanitized folder name, and its asset
                                // count is textures plus models plus sounds, e.g. 10 + 4 + 2 = 16;
                                // the boolean after the date records whether pack.mcmeta exists in
                                // the folder.
                                loadedPacks.add(pack);
                                // Register in the pack registry
                                packRegistry.register(new PackRegistry.PackDescriptor(
                                        sanitizeId(dir.getFileName().toString()),
                                        dir.getFileName().toString(),
                                        pack.description(),
                                        pack.format(),
                                        dir, null, true, 0L,
                                        pack.textures().size() + pack.models().size() + pack.sounds().size(),
                                        Set.of(String.valueOf(pack.format())),
                                        Set.of(),
                                        LocalDateTime.now(),
                                        Files.exists(dir.resolve("pack.mcmeta")),
                                        true
                                ));
                                // Validate if enabled
                                if (config.getBoolean("validateOnLoad", true)) {
                                    // The validation report is discarded, and any exception is
                                    // swallowed so that a failing validator still lets the pack be
                                    // indexed.
                                    try {
                                        packValidator.validate(dir);
                                    } catch (Exception ignored) {}
                                }
                                // Index assets
                                assetIndex.indexPack(dir, sanitizeId(dir.getFileName().toString()));
                            } catch (IOException ignored) {}
                        });
                }

                // Also load .zip packs
                try (Stream<Path> zips = Files.list(packDir)) {
                    // The match is case-insensitive, so "Pack.ZIP" is included; zip packs only
                    // join loadedPacks and get no registry entry, validation or index, so
                    // quickValidate cannot find them.
                    zips
                        .filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                        .forEach(zip -> {
                            try {
                                ResourcePack pack = packLoader.loadFromZip(zip);
                                loadedPacks.add(pack);
                            } catch (IOException ignored) {}
                        });
                }
            } catch (IOException ignored) {}
        }

        // Start watching if enabled
        if (config.getBoolean("watchEnabled", true) && Files.isDirectory(packDir)) {
            // One watch covers the whole pack directory under the key "default", not each pack
            // separately.
            previewEngine.watchPack("default", packDir);
        }
    }

    @Override
    public void onDisable() {
        // The registry stops watching before it is cleared; after the fields are nulled, a later
        // onEnable rebuilds every tool from scratch.
        previewEngine.clear();
        packRegistry.stopWatching();
        packRegistry.clear();
        assetIndex.clearIndex();
        loadedPacks.clear();
        packLoader = null;
        packMerger = null;
        packComparer = null;
        modelParser = null;
        modelExporter = null;
        atlasViewer = null;
        packRegistry = null;
        metadataManager = null;
        packValidator = null;
        assetIndex = null;
        previewEngine = null;
        packExportManager = null;
    }

    /**
     * Picks the zip loader when the path ends in ".zip" in any letter case, otherwise treats the
     * path as a folder; returns null on IOException. The pack joins loadedPacks but is not
     * registered or indexed.
     */
    public ResourcePack loadPack(String path) {
        try {
            Path p = Paths.get(path);
            ResourcePack pack;
            if (path.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                pack = packLoader.loadFromZip(p);
            } else {
                pack = packLoader.loadFromFolder(p);
            }
            loadedPacks.add(pack);
            return pack;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read-only view of the live list, so packs loaded later show up in it.
     */
    public List<ResourcePack> getLoadedPacks() {
        return Collections.unmodifiableList(loadedPacks);
    }

    /**
     * Linear search over packs in load order, returning the first exact id match or null; if two
     * packs both hold "block/stone", the earlier-loaded one is returned.
     */
    public TextureEntry getTexture(String path) {
        for (ResourcePack pack : loadedPacks) {
            for (TextureEntry tex : pack.textures()) {
                if (tex.id().equals(path)) return tex;
            }
        }
        return null;
    }

    /**
     * Same first-match-in-load-order search as getTexture, over models.
     */
    public Model getModel(String path) {
        for (ResourcePack pack : loadedPacks) {
            for (Model model : pack.models()) {
                if (model.id().equals(path)) return model;
            }
        }
        return null;
    }

    /**
     * This and the other tool getters return null before onEnable and after onDisable.
     */
    public PackLoader getPackLoader() {
        return packLoader;
    }

    public PackMerger getPackMerger() {
        return packMerger;
    }

    public PackComparer getPackComparer() {
        return packComparer;
    }

    public ModelParser getModelParser() {
        return modelParser;
    }

    public ModelExporter getModelExporter() {
        return modelExporter;
    }

    public AtlasViewer getAtlasViewer() {
        return atlasViewer;
    }

    public PackRegistry getRegistry() {
        return packRegistry;
    }

    public MetadataManager getMetadataManager() {
        return metadataManager;
    }

    public PackValidator getValidator() {
        return packValidator;
    }

    public AssetIndex getAssetIndex() {
        return assetIndex;
    }

    public PreviewEngine getPreviewEngine() {
        return previewEngine;
    }

    public PackExportManager getExportManager() {
        return packExportManager;
    }

    /**
     * valueOf needs the exact constant name and is case-sensitive, so a stored "smart_merge" or an
     * unknown name falls back to SMART_MERGE.
     */
    public MergeStrategy getMergeStrategy() {
        String strategy = config.getString("mergeStrategy", MergeStrategy.SMART_MERGE.name());
        try {
            return MergeStrategy.valueOf(strategy);
        } catch (IllegalArgumentException e) {
            return MergeStrategy.SMART_MERGE;
        }
    }

    public boolean isLivePreviewEnabled() {
        return config.getBoolean("livePreview", true);
    }

    public boolean isAutoReloadEnabled() {
        return config.getBoolean("autoReload", true);
    }

    /**
     * Quick validation of a pack by ID.
     */
    public PackValidator.ValidationReport quickValidate(String packId) {
        // Only ids present in the registry are validated; an unknown id gets a failing report with
        // an empty issue list instead of an exception.
        Optional<PackRegistry.PackDescriptor> descriptor = packRegistry.get(packId);
        if (descriptor.isEmpty()) {
            return new PackValidator.ValidationReport(packId, false, List.of(),
                    "Pack not found in registry", Map.of());
        }
        Path packDir = descriptor.get().path();
        return packValidator.validate(packDir);
    }

    /**
     * Lowercases the name and replaces every character outside a-z, 0-9, underscore, hyphen and
     * dot with an underscore; "My Pack!" becomes "my_pack_".
     */
    private String sanitizeId(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-.]", "_");
    }
}
