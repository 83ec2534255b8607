package com.mivetix.modules.resourcepack.merger;

import com.mivetix.modules.resourcepack.model.Model;
import com.mivetix.modules.resourcepack.model.ResourcePack;
import com.mivetix.modules.resourcepack.model.SoundEntry;
import com.mivetix.modules.resourcepack.model.TextureEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges multiple resource packs with configurable conflict resolution strategies.
 */
public class PackMerger {

    /**
     * Merge a list of resource packs using the specified strategy.
     *
     * @param packs    list of packs to merge (later packs override earlier ones)
     * @param strategy the merge strategy for conflict resolution
     * @return a merged resource pack
     */
    public ResourcePack merge(List<ResourcePack> packs, MergeStrategy strategy) {
        // A null or empty list gives a new empty pack with format 0.
        if (packs == null || packs.isEmpty()) {
            return new ResourcePack("merged", "Merged Pack", "Merged resource pack", "1.0.0", 0);
        }
        if (packs.size() == 1) {
            // A single pack is returned as is, not as a merged copy.
            return packs.get(0);
        }

        // Start with the last pack (highest priority) as base
        ResourcePack result = packs.get(packs.size() - 1);

        // Folds from the end, so the last pack is always the top. For [A, B, C] this is
        // mergeFile(mergeFile(C, B), A), with id "C+B+A".
        for (int i = packs.size() - 2; i >= 0; i--) {
            result = mergeFile(result, packs.get(i), strategy);
        }

        return result;
    }

    /**
     * Merge two resource packs.
     *
     * @param top    the higher priority pack (overrides conflicts)
     * @param bottom the lower priority pack
     * @return a merged resource pack
     */
    public ResourcePack mergeFile(ResourcePack top, ResourcePack bottom) {
        return mergeFile(top, bottom, MergeStrategy.OVERRIDE);
    }

    /**
     * Merge two resource packs with an explicit strategy.
     *
     * @param top      the higher priority pack
     * @param bottom   the lower priority pack
     * @param strategy the conflict resolution strategy
     * @return a merged resource pack
     */
    public ResourcePack mergeFile(ResourcePack top, ResourcePack bottom, MergeStrategy strategy) {
        // The id and name join top first. Description and version come from the top pack only, and
        // format is the larger of the two.
        ResourcePack merged = new ResourcePack(
            top.id() + "+" + bottom.id(),
            top.name() + " + " + bottom.name(),
            top.description(),
            top.version(),
            Math.max(top.format(), bottom.format())
        );

        // Build indexed maps for fast conflict detection
        Map<String, TextureEntry> textureIndex = new LinkedHashMap<>();
        Map<String, Model> modelIndex = new LinkedHashMap<>();
        Map<String, SoundEntry> soundIndex = new LinkedHashMap<>();

        // Add bottom pack entries first
        for (TextureEntry tex : bottom.textures()) {
            textureIndex.put(tex.id(), tex);
        }
        for (Model model : bottom.models()) {
            modelIndex.put(model.id(), model);
        }
        for (SoundEntry sound : bottom.sounds()) {
            soundIndex.put(sound.id(), sound);
        }

        // Add top pack entries, resolving conflicts
        for (TextureEntry tex : top.textures()) {
            String key = tex.id();
            TextureEntry existing = textureIndex.get(key);
            if (existing == null) {
                textureIndex.put(key, tex);
            } else {
                // The top entry is always passed first, which the resolvers rely on for "top".
                textureIndex.put(key, resolveTextureConflict(tex, existing, strategy));
            }
        }

        for (Model model : top.models()) {
            String key = model.id();
            Model existing = modelIndex.get(key);
            if (existing == null) {
                modelIndex.put(key, model);
            } else {
                modelIndex.put(key, resolveModelConflict(model, existing, strategy));
            }
        }

        for (SoundEntry sound : top.sounds()) {
            String key = sound.id();
            SoundEntry existing = soundIndex.get(key);
            if (existing == null) {
                soundIndex.put(key, sound);
            } else {
                soundIndex.put(key, resolveSoundConflict(sound, existing, strategy));
            }
        }

        // Build merged pack
        for (TextureEntry tex : textureIndex.values()) {
            merged.addTexture(tex);
        }
        for (Model model : modelIndex.values()) {
            merged.addModel(model);
        }
        for (SoundEntry sound : soundIndex.values()) {
            merged.addSound(sound);
        }

        return merged;
    }

    private TextureEntry resolveTextureConflict(TextureEntry top, TextureEntry bottom, MergeStrategy strategy) {
        return switch (strategy) {
            case OVERRIDE, KEEP_TOP -> top;
            case KEEP_BOTTOM -> bottom;
            case SMART_MERGE -> {
                // Keep higher resolution
                int topPixels = top.width() * top.height();
                int bottomPixels = bottom.width() * bottom.height();
                yield topPixels >= bottomPixels ? top : bottom;
            }
        };
    }

    private Model resolveModelConflict(Model top, Model bottom, MergeStrategy strategy) {
        return switch (strategy) {
            case OVERRIDE, KEEP_TOP -> top;
            case KEEP_BOTTOM -> bottom;
            case SMART_MERGE -> {
                // Keep model with more elements
                yield top.elements().size() >= bottom.elements().size() ? top : bottom;
            }
        };
    }

    private SoundEntry resolveSoundConflict(SoundEntry top, SoundEntry bottom, MergeStrategy strategy) {
        return switch (strategy) {
            case OVERRIDE, KEEP_TOP -> top;
            case KEEP_BOTTOM -> bottom;
            case SMART_MERGE -> {
                // Keep top if it is replaceable, otherwise bottom
                yield top.canReplace() ? top : bottom;
            }
        };
    }
}
