/*
 * Finds the differences between two packs. Textures, models and sounds are each indexed by
 * kind-prefixed id, then compared as separate groups. The compare step for a kind walks A's keys:
 * keys missing from B go to onlyInA, and shared keys whose attributes differ go to `different`
 * with a readable note. It then walks B's keys to fill onlyInB. The three result collections are
 * shared across all kinds and filled in texture, model, sound order. countSame for a kind reads
 * `different`, so it must run after that kind's compare step.
 */
package com.mivetix.modules.resourcepack.merger;

import com.mivetix.modules.resourcepack.model.Model;
import com.mivetix.modules.resourcepack.model.PackDiff;
import com.mivetix.modules.resourcepack.model.ResourcePack;
import com.mivetix.modules.resourcepack.model.SoundEntry;
import com.mivetix.modules.resourcepack.model.TextureEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Compares two ResourcePacks and produces a PackDiff.
 */
public class PackComparer {

    /**
     * Compare two resource packs.
     *
     * @param packA first pack
     * @param packB second pack
     * @return a PackDiff describing differences
     */
    public PackDiff compare(ResourcePack packA, ResourcePack packB) {
        // Insertion-ordered collections keep the resulting keys in pack order, grouped as
        // textures, then models, then sounds.
        Set<String> onlyInA = new LinkedHashSet<>();
        Set<String> onlyInB = new LinkedHashSet<>();
        Map<String, String> different = new LinkedHashMap<>();
        // Counts ids present in both packs for which no difference note was recorded.
        int sameCount = 0;

        // Compare textures
        Map<String, TextureEntry> texA = indexTextures(packA);
        Map<String, TextureEntry> texB = indexTextures(packB);
        compareTextures(texA, texB, onlyInA, onlyInB, different);
        // Must come after compareTextures, since an id counts as the same only when
        // compareTextures left no entry for it in `different`.
        sameCount += countSame(texA, texB, different);

        // Compare models
        Map<String, Model> modelA = indexModels(packA);
        Map<String, Model> modelB = indexModels(packB);
        compareModels(modelA, modelB, onlyInA, onlyInB, different);
        sameCount += countSame(modelA, modelB, different);

        // Compare sounds
        Map<String, SoundEntry> soundA = indexSounds(packA);
        Map<String, SoundEntry> soundB = indexSounds(packB);
        compareSounds(soundA, soundB, onlyInA, onlyInB, different);
        sameCount += countSame(soundA, soundB, different);

        // A key lands in exactly one of onlyInA, onlyInB, different or the same count, because
        // each shared key is either noted or counted.
        return new PackDiff(onlyInA, onlyInB, different, sameCount);
    }

    /**
     * If a pack lists one id twice, the later entry wins. Each id is kept with its kind ("texture ",
     * "model " or "sound " before it), as a texture, a model and a sound often share one id.
     */
    private Map<String, TextureEntry> indexTextures(ResourcePack pack) {
        Map<String, TextureEntry> index = new LinkedHashMap<>();
        for (TextureEntry tex : pack.textures()) {
            index.put("texture " + tex.id(), tex);
        }
        return index;
    }

    private Map<String, Model> indexModels(ResourcePack pack) {
        Map<String, Model> index = new LinkedHashMap<>();
        for (Model model : pack.models()) {
            index.put("model " + model.id(), model);
        }
        return index;
    }

    private Map<String, SoundEntry> indexSounds(ResourcePack pack) {
        Map<String, SoundEntry> index = new LinkedHashMap<>();
        for (SoundEntry sound : pack.sounds()) {
            index.put("sound " + sound.id(), sound);
        }
        return index;
    }

    private void compareTextures(Map<String, TextureEntry> a, Map<String, TextureEntry> b,
                                  Set<String> onlyInA, Set<String> onlyInB, Map<String, String> different) {
        for (String key : a.keySet()) {
            // An id missing from B is recorded once and skips attribute comparison, since there is
            // nothing to compare against.
            if (!b.containsKey(key)) {
                onlyInA.add(key);
                continue;
            }
            TextureEntry ta = a.get(key);
            TextureEntry tb = b.get(key);
            StringBuilder diff = new StringBuilder();
            // Width and height are reported together, e.g. 16x16 against 32x32 gives "resolution:
            // 16x16 vs 32x32".
            if (ta.width() != tb.width() || ta.height() != tb.height()) {
                diff.append("resolution: ").append(ta.width()).append("x").append(ta.height())
                    .append(" vs ").append(tb.width()).append("x").append(tb.height());
            }
            // Compare file sizes when both textures have a path
            if (ta.path() != null && tb.path() != null) {
                // Compares on-disk byte sizes; if either size read throws, only the filesize note
                // is dropped and any resolution note still stands.
                try {
                    long sizeA = Files.size(ta.path());
                    long sizeB = Files.size(tb.path());
                    if (sizeA != sizeB) {
                        if (diff.length() > 0) diff.append("; ");
                        diff.append("filesize: ").append(sizeA).append(" vs ").append(sizeB);
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (diff.length() > 0) {
                // Prefixes the kind, giving values like "texture: resolution: 16x16 vs 32x32;
                // filesize: 512 vs 2048"; an empty builder means no entry, so countSame treats the
                // id as the same.
                different.put(key, "texture: " + diff);
            }
        }
        // The second pass only needs B's keys absent from A; shared keys were handled in the first
        // loop.
        for (String key : b.keySet()) {
            if (!a.containsKey(key)) {
                onlyInB.add(key);
            }
        }
    }

    private void compareModels(Map<String, Model> a, Map<String, Model> b,
                                Set<String> onlyInA, Set<String> onlyInB, Map<String, String> different) {
        for (String key : a.keySet()) {
            if (!b.containsKey(key)) {
                onlyInA.add(key);
                continue;
            }
            Model ma = a.get(key);
            Model mb = b.get(key);
            StringBuilder diff = new StringBuilder();
            // Only counts are compared, so two models with the same number of elements but
            // different geometry are not reported here.
            if (ma.elements().size() != mb.elements().size()) {
                diff.append("elements: ").append(ma.elements().size()).append(" vs ").append(mb.elements().size());
            }
            // Objects.equals treats two null parents as equal and avoids a null dereference when
            // just one side has a parent.
            if (!Objects.equals(ma.parent(), mb.parent())) {
                if (diff.length() > 0) diff.append("; ");
                diff.append("parent: ").append(ma.parent()).append(" vs ").append(mb.parent());
            }
            if (ma.textures().size() != mb.textures().size()) {
                if (diff.length() > 0) diff.append("; ");
                diff.append("textureRefs: ").append(ma.textures().size()).append(" vs ").append(mb.textures().size());
            }
            if (diff.length() > 0) {
                different.put(key, "model: " + diff);
            }
        }
        for (String key : b.keySet()) {
            if (!a.containsKey(key)) {
                onlyInB.add(key);
            }
        }
    }

    private void compareSounds(Map<String, SoundEntry> a, Map<String, SoundEntry> b,
                                Set<String> onlyInA, Set<String> onlyInB, Map<String, String> different) {
        for (String key : a.keySet()) {
            if (!b.containsKey(key)) {
                onlyInA.add(key);
                continue;
            }
            SoundEntry sa = a.get(key);
            SoundEntry sb = b.get(key);
            StringBuilder diff = new StringBuilder();
            // Flags are compared directly; a mismatch produces text such as "stream: true vs
            // false".
            if (sa.stream() != sb.stream()) {
                diff.append("stream: ").append(sa.stream()).append(" vs ").append(sb.stream());
            }
            if (sa.canReplace() != sb.canReplace()) {
                if (diff.length() > 0) diff.append("; ");
                diff.append("replace: ").append(sa.canReplace()).append(" vs ").append(sb.canReplace());
            }
            // Content is checked by SHA-256 of each whole file, read fully into memory; any
            // exception during reading or hashing drops only the content note.
            if (sa.path() != null && sb.path() != null) {
                try {
                    byte[] hashA = sha256(sa.path());
                    byte[] hashB = sha256(sb.path());
                    if (!Arrays.equals(hashA, hashB)) {
                        if (diff.length() > 0) diff.append("; ");
                        diff.append("content: differs");
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (diff.length() > 0) {
                different.put(key, "sound: " + diff);
            }
        }
        for (String key : b.keySet()) {
            if (!a.containsKey(key)) {
                onlyInB.add(key);
            }
        }
    }

    /**
     * Keys carry their kind prefix, so a model difference can never hide a texture that shares its
     * id; only a's keys are walked, as a same entry must exist on both sides.
     */
    private int countSame(Map<String, ?> a, Map<String, ?> b, Map<String, String> different) {
        int count = 0;
        for (String key : a.keySet()) {
            if (b.containsKey(key) && !different.containsKey(key)) {
                count++;
            }
        }
        return count;
    }

    private byte[] sha256(Path path) throws IOException, NoSuchAlgorithmException {
        // A fresh MessageDigest is taken per call because instances hold running state between
        // update and digest.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(Files.readAllBytes(path));
        return md.digest();
    }
}
