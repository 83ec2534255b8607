/*
 * Turns a resource pack into a ResourcePack model, starting from a folder, a zip file or a URL.
 * The URL path downloads into a temporary zip, the zip path extracts into a temporary folder named
 * after the zip, and both end in loadFromFolder. loadFromFolder reads pack.mcmeta and then runs
 * the texture, model, sound, font and language scans over each namespace directory under assets.
 * Each scan adds entries straight into the one ResourcePack, with ids of the form namespace:path
 * and stored paths relative to the pack root. Temporary directories are removed in finally blocks.
 */
package com.mivetix.modules.resourcepack.loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivetix.modules.resourcepack.model.Direction;
import com.mivetix.modules.resourcepack.model.FaceInfo;
import com.mivetix.modules.resourcepack.model.Model;
import com.mivetix.modules.resourcepack.model.ModelElement;
import com.mivetix.modules.resourcepack.model.ResourcePack;
import com.mivetix.modules.resourcepack.model.SoundEntry;
import com.mivetix.modules.resourcepack.model.TextureEntry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * 资源包加载器
 * 支持从文件夹、zip 文件或 URL 加载资源包
 */
public class PackLoader {

    /**
     * One static instance serves every readJsonFile call; a Gson instance keeps no per-call state.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * 从文件夹加载资源包
     */
    public ResourcePack loadFromFolder(Path folder) throws IOException {
        // The pack root must hold pack.mcmeta; without it the whole load fails before anything is
        // scanned.
        Path mcmeta = folder.resolve("pack.mcmeta");
        if (!Files.exists(mcmeta)) {
            throw new IOException("pack.mcmeta not found in " + folder);
        }

        JsonObject mcmetaJson = readJsonFile(mcmeta);
        // The "pack" object and its "pack_format" number are required: if either is missing, Gson
        // yields null and the chained call throws an unchecked exception rather than an
        // IOException.
        JsonObject packObj = mcmetaJson.getAsJsonObject("pack");
        int packFormat = packObj.get("pack_format").getAsInt();
        String description = "A Resource Pack";
        if (packObj.has("description")) {
            JsonElement descElem = packObj.get("description");
            // A plain string description is taken as is; an object form contributes only its
            // "text" field, and any other shape, such as an array, keeps the default text.
            if (descElem.isJsonPrimitive()) {
                description = descElem.getAsString();
            } else if (descElem.isJsonObject() && descElem.getAsJsonObject().has("text")) {
                description = descElem.getAsJsonObject().get("text").getAsString();
            }
        }

        // The folder name is also the display name, and the id is its lowercased, sanitized form,
        // e.g. folder "My Pack" gives id "my_pack".
        String packName = folder.getFileName().toString();
        String packId = sanitizeId(packName);
        String packVersion = "1.0.0";
        if (packObj.has("version")) {
            packVersion = packObj.get("version").getAsString();
        }

        ResourcePack pack = new ResourcePack(packId, packName, description, packVersion, packFormat);

        Path assetsDir = folder.resolve("assets");
        if (Files.isDirectory(assetsDir)) {
            // Each direct subdirectory of assets is a namespace; plain files there are skipped.
            // The stream returns entries in file-system order, so namespaces are not visited in
            // sorted order.
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assetsDir)) {
                for (Path namespaceDir : namespaces) {
                    if (!Files.isDirectory(namespaceDir)) continue;
                    String namespace = namespaceDir.getFileName().toString();

                    // All five scans run per namespace in this order and write into the same pack;
                    // an IOException from any of them ends the load.
                    scanTextures(pack, namespaceDir, namespace);
                    scanModels(pack, namespaceDir, namespace);
                    scanSounds(pack, namespaceDir, namespace);
                    scanFonts(pack, namespaceDir, namespace);
                    scanLanguages(pack, namespaceDir, namespace);
                }
            }
        }

        return pack;
    }

    /**
     * 从 zip 文件加载资源包
     */
    public ResourcePack loadFromZip(Path zipPath) throws IOException {
        // The pack is extracted here, and this directory is deleted in the finally block before
        // the caller gets the result. Anything a scan needs from file contents, such as image
        // sizes or model JSON, must therefore be read during loadFromFolder. Entries keep only
        // paths relative to the pack root, a folder named after the zip, which names the pack.
        Path tempDir = Files.createTempDirectory("rp_load_");
        // Only a lowercase ".zip" suffix is stripped, so "Pack.ZIP" yields a folder, and pack
        // name, of "Pack.ZIP".
        String packName = zipPath.getFileName().toString();
        packName = packName.endsWith(".zip") ? packName.substring(0, packName.length() - 4) : packName;
        Path packRoot = Files.createDirectories(tempDir.resolve(packName));

        try {
            try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();

                    // Entry names are resolved and normalized before the check, so a name like
                    // "../x" normalizes to a path beside packRoot and fails startsWith.
                    Path destPath = packRoot.resolve(entryName).normalize();
                    // Skip entries that would escape the extraction directory
                    if (!destPath.startsWith(packRoot.normalize())) {
                        continue;
                    }
                    // Directory entries only create folders; file entries create their parent
                    // first, since a zip need not list directories before their files.
                    // REPLACE_EXISTING lets a later entry with the same name overwrite an earlier
                    // one.
                    if (entry.isDirectory()) {
                        Files.createDirectories(destPath);
                    } else {
                        Files.createDirectories(destPath.getParent());
                        try (InputStream is = zipFile.getInputStream(entry)) {
                            Files.copy(is, destPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }

            // The model is fully built while the extracted files still exist; only afterwards does
            // the finally block remove tempDir, and packRoot with it.
            return loadFromFolder(packRoot);
        } finally {
            // 清理临时目录
            deleteRecursive(tempDir.toFile());
        }
    }

    /**
     * 从 URL 加载资源包
     */
    public ResourcePack loadFromUrl(URL url, String name) throws IOException {
        // Holds only the downloaded zip; loadFromZip extracts into its own temporary directory and
        // deletes that before this one is deleted.
        Path tempDir = Files.createTempDirectory("rp_load_");

        try {
            // The name becomes the zip's file name, and so the pack name and id once loadFromZip
            // strips ".zip". A name such as "../other" normalizes outside tempDir and is rejected
            // before anything is downloaded.
            Path tempZip = tempDir.resolve(name + ".zip");
            if (!isWithin(tempDir, tempZip)) throw new IOException("Invalid pack name: " + name);
            // The full stream is written to disk before loadFromZip runs, since ZipFile reads from
            // a file.
            try (InputStream in = url.openStream()) {
                Files.copy(in, tempZip, StandardCopyOption.REPLACE_EXISTING);
            }

            return loadFromZip(tempZip);
        } finally {
            deleteRecursive(tempDir.toFile());
        }
    }

    // ========== Internal scan methods ==========

    private void scanTextures(ResourcePack pack, Path namespaceDir, String namespace) throws IOException {
        Path texturesDir = namespaceDir.resolve("textures");
        if (!Files.isDirectory(texturesDir)) return;

        // Walks every subdirectory of textures; visitFileFailed returns CONTINUE so an unreadable
        // file does not abort the walk.
        Files.walkFileTree(texturesDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // The extension test uses a lowercased copy, so ".PNG" also matches; the four
                // characters cut below are the extension whatever its case.
                String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (fileName.endsWith(".png")) {
                    // Any exception while building the entry drops only this texture; the walk
                    // goes on to the next file.
                    try {
                        Path relative = texturesDir.relativize(file);
                        String texPath = relative.toString().replace('\\', '/');
                        // 移除 .png 后缀
                        texPath = texPath.substring(0, texPath.length() - 4);
                        // Example: assets/minecraft/textures/block/stone.png gives id
                        // "minecraft:block/stone" and stored path
                        // "assets/minecraft/textures/block/stone.png", since two getParent calls
                        // climb from the namespace directory to the pack root.
                        String id = namespace + ":" + texPath;
                        // 路径相对于资源包根目录
                        Path storePath = namespaceDir.getParent().getParent().relativize(file);

                        int width = 0, height = 0;
                        try {
                            // ImageIO.read returns null for formats it has no reader for; such a
                            // texture, like one whose read throws, is still added with size 0x0.
                            BufferedImage img = ImageIO.read(file.toFile());
                            if (img != null) {
                                width = img.getWidth();
                                height = img.getHeight();
                            }
                        } catch (IOException ignored) {
                        }

                        TextureEntry entry = new TextureEntry(id, storePath, width, height);
                        pack.addTexture(entry);
                    } catch (Exception ignored) {
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Registers each .json file under models as a Model whose id is the namespaced path without
     * extension, e.g. models/block/stone.json in namespace minecraft gives
     * "minecraft:block/stone".
     */
    private void scanModels(ResourcePack pack, Path namespaceDir, String namespace) throws IOException {
        Path modelsDir = namespaceDir.resolve("models");
        if (!Files.isDirectory(modelsDir)) return;

        Files.walkFileTree(modelsDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (fileName.endsWith(".json")) {
                    try {
                        Path relative = modelsDir.relativize(file);
                        String modelPath = relative.toString().replace('\\', '/');
                        modelPath = modelPath.substring(0, modelPath.length() - 5); // 移除 .json
                        String id = namespace + ":" + modelPath;
                        // 构造相对于原始根目录的路径
                        Path storePath = namespaceDir.getParent().getParent().relativize(file);

                        // A malformed file, or an element lacking "from" or "to", throws during
                        // parsing, and the catch below then drops the whole model rather than part
                        // of it.
                        JsonObject json = readJsonFile(file);
                        Model model = parseModelFromJson(json, id, storePath);
                        if (model != null) {
                            pack.addModel(model);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies model JSON into a Model field by field. Inside each element "from" and "to", and
     * inside a rotation "origin", "axis" and "angle", are read without a presence check, so they
     * must exist; other fields fall back to defaults.
     */
    private Model parseModelFromJson(JsonObject json, String id, Path path) {
        Model model = new Model(id, path);

        // The parent is kept as the raw string; no inheritance from it is resolved here.
        if (json.has("parent")) {
            model.setParent(json.get("parent").getAsString());
        }

        if (json.has("textures")) {
            JsonObject texturesObj = json.getAsJsonObject("textures");
            for (Map.Entry<String, JsonElement> entry : texturesObj.entrySet()) {
                // Texture values must be JSON strings; each key maps to its reference as written,
                // e.g. "all" to "block/stone" or "#side".
                model.addTexture(entry.getKey(), entry.getValue().getAsString());
            }
        }

        if (json.has("elements")) {
            JsonArray elementsArr = json.getAsJsonArray("elements");
            for (JsonElement elem : elementsArr) {
                JsonObject elemObj = elem.getAsJsonObject();

                JsonArray fromArr = elemObj.getAsJsonArray("from");
                JsonArray toArr = elemObj.getAsJsonArray("to");

                double fx = fromArr.get(0).getAsDouble();
                double fy = fromArr.get(1).getAsDouble();
                double fz = fromArr.get(2).getAsDouble();
                double tx = toArr.get(0).getAsDouble();
                double ty = toArr.get(1).getAsDouble();
                double tz = toArr.get(2).getAsDouble();

                // LinkedHashMap keeps the faces in the order the JSON lists them.
                Map<Direction, FaceInfo> faces = new LinkedHashMap<>();
                if (elemObj.has("faces")) {
                    JsonObject facesObj = elemObj.getAsJsonObject("faces");
                    for (Map.Entry<String, JsonElement> faceEntry : facesObj.entrySet()) {
                        Direction dir = Direction.fromString(faceEntry.getKey());
                        // Keys that Direction.fromString does not turn into a Direction are
                        // skipped rather than failing the model.
                        if (dir == null) continue;

                        JsonObject faceObj = faceEntry.getValue().getAsJsonObject();
                        // Face defaults when keys are absent: uv all zero, texture "", no
                        // cullface, tintindex -1. A "uv" array present must have four entries.
                        double uv1 = 0, uv2 = 0, uv3 = 0, uv4 = 0;
                        if (faceObj.has("uv")) {
                            JsonArray uvArr = faceObj.getAsJsonArray("uv");
                            uv1 = uvArr.get(0).getAsDouble();
                            uv2 = uvArr.get(1).getAsDouble();
                            uv3 = uvArr.get(2).getAsDouble();
                            uv4 = uvArr.get(3).getAsDouble();
                        }
                        String texRef = faceObj.has("texture") ? faceObj.get("texture").getAsString() : "";
                        Direction cullface = faceObj.has("cullface") ?
                            Direction.fromString(faceObj.get("cullface").getAsString()) : null;
                        int tintindex = faceObj.has("tintindex") ?
                            faceObj.get("tintindex").getAsInt() : -1;

                        faces.put(dir, new FaceInfo(uv1, uv2, uv3, uv4, texRef, cullface, tintindex));
                    }
                }

                ModelElement.Rotation rotation = null;
                if (elemObj.has("rotation")) {
                    JsonObject rotObj = elemObj.getAsJsonObject("rotation");
                    JsonArray originArr = rotObj.getAsJsonArray("origin");
                    double ox = originArr.get(0).getAsDouble();
                    double oy = originArr.get(1).getAsDouble();
                    double oz = originArr.get(2).getAsDouble();
                    String axis = rotObj.get("axis").getAsString();
                    double angle = rotObj.get("angle").getAsDouble();
                    // rescale defaults to false when missing.
                    boolean rescale = rotObj.has("rescale") && rotObj.get("rescale").getAsBoolean();

                    rotation = new ModelElement.Rotation(ox, oy, oz, axis, angle, rescale);
                }

                model.addElement(new ModelElement(fx, fy, fz, tx, ty, tz, faces, rotation));
            }
        }

        if (json.has("display")) {
            JsonObject displayObj = json.getAsJsonObject("display");
            for (Map.Entry<String, JsonElement> entry : displayObj.entrySet()) {
                String displayKey = entry.getKey();
                JsonObject transformObj = entry.getValue().getAsJsonObject();
                double[] trans = readTransformArray(transformObj, "translation");
                double[] rot = readTransformArray(transformObj, "rotation");
                // Scale is defaulted separately because readTransformArray fills a missing key
                // with zeros, which would shrink the model to nothing; a missing scale therefore
                // means 1, 1, 1.
                double[] scale = transformObj.has("scale") ? readTransformArray(transformObj, "scale") : new double[] { 1, 1, 1 };
                model.display().put(displayKey, new Model.DisplayTransform(
                    trans[0], trans[1], trans[2],
                    rot[0], rot[1], rot[2],
                    scale[0], scale[1], scale[2]
                ));
            }
        }

        return model;
    }

    /**
     * Reads up to three numbers from a key; entries past the third are ignored and missing ones
     * stay 0, so "scale": [2] yields 2, 0, 0.
     */
    private double[] readTransformArray(JsonObject obj, String key) {
        double[] result = {0, 0, 0};
        if (obj.has(key)) {
            JsonArray arr = obj.getAsJsonArray(key);
            for (int i = 0; i < Math.min(arr.size(), 3); i++) {
                result[i] = arr.get(i).getAsDouble();
            }
        }
        return result;
    }

    private void scanSounds(ResourcePack pack, Path namespaceDir, String namespace) throws IOException {
        // Sounds are found only through sounds.json; without it the namespace contributes no
        // sounds even if audio files exist.
        Path soundsJson = namespaceDir.resolve("sounds.json");
        if (!Files.exists(soundsJson)) return;

        JsonObject soundsObj = readJsonFile(soundsJson);
        Path soundsDir = namespaceDir.resolve("sounds");

        // Maps each .ogg, .wav or .mp3 file under sounds to its path without extension, e.g.
        // sounds/ambient/cave.ogg under key "ambient/cave". Two files differing only in extension
        // share a key, and the one visited later replaces the earlier.
        Map<String, Path> soundFiles = new LinkedHashMap<>();
        if (Files.isDirectory(soundsDir)) {
            Files.walkFileTree(soundsDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (fileName.endsWith(".ogg") || fileName.endsWith(".wav") || fileName.endsWith(".mp3")) {
                        Path relative = soundsDir.relativize(file);
                        String soundPath = relative.toString().replace('\\', '/');
                        soundPath = soundPath.substring(0, soundPath.lastIndexOf('.'));
                        soundFiles.put(soundPath, file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        // Each top-level key is an event name, prefixed with this namespace. An object value
        // yields one entry; an array yields one entry per object element, all with the same id;
        // other values are skipped.
        for (Map.Entry<String, JsonElement> entry : soundsObj.entrySet()) {
            String soundId = namespace + ":" + entry.getKey();
            JsonElement value = entry.getValue();

            if (value.isJsonObject()) {
                processSoundEntry(pack, namespaceDir, soundId, value.getAsJsonObject(), soundFiles);
            } else if (value.isJsonArray()) {
                for (JsonElement elem : value.getAsJsonArray()) {
                    if (elem.isJsonObject()) {
                        processSoundEntry(pack, namespaceDir, soundId, elem.getAsJsonObject(), soundFiles);
                    }
                }
            }
        }
    }

    private void processSoundEntry(ResourcePack pack, Path namespaceDir, String soundId,
                                    JsonObject soundObj, Map<String, Path> soundFiles) {
        // stream defaults to false and replace to true when the keys are absent.
        boolean stream = soundObj.has("stream") && soundObj.get("stream").getAsBoolean();
        boolean canReplace = !soundObj.has("replace") || soundObj.get("replace").getAsBoolean();

        // The file name comes from "name" if present, otherwise from the first item of "sounds",
        // given as a string or as an object with "name"; later items are not read. With neither,
        // no entry is added.
        String soundName = null;
        if (soundObj.has("name")) {
            soundName = soundObj.get("name").getAsString();
        } else if (soundObj.has("sounds")) {
            JsonArray soundsArr = soundObj.getAsJsonArray("sounds");
            if (soundsArr.size() > 0) {
                JsonElement first = soundsArr.get(0);
                if (first.isJsonPrimitive()) {
                    soundName = first.getAsString();
                } else if (first.isJsonObject() && first.getAsJsonObject().has("name")) {
                    soundName = first.getAsJsonObject().get("name").getAsString();
                }
            }
        }

        if (soundName != null) {
            Path soundFile = resolveSoundFile(namespaceDir, soundName, soundFiles);
            long lengthMs = 0;
            if (soundFile != null && Files.exists(soundFile)) {
                try {
                    // Example: a 160,000-byte file gives 10,000 ms, as 128 kbps is 16,000 bytes
                    // per second, or 16 per millisecond. A file not found leaves the length at 0.
                    lengthMs = Files.size(soundFile) / 16; // 粗略估算 (假设 128kbps)
                } catch (IOException ignored) {}
            }
            // 构造相对于原始根目录的路径给 SoundEntry 存储
            Path storePath = soundFile != null ? namespaceDir.getParent().getParent().relativize(soundFile) : null;
            // When no file was resolved the entry is still added, with a null path and zero
            // length.
            pack.addSound(new SoundEntry(soundId, storePath, stream, lengthMs, canReplace));
        }
    }

    /**
     * Finds the audio file for a sound name in two stages: a suffix match against the scanned
     * files, then direct .ogg and .wav lookups under sounds.
     */
    private Path resolveSoundFile(Path namespaceDir, String soundName, Map<String, Path> soundFiles) {
        // Both ':' and '.' become '/', so "minecraft:ambient.cave" becomes
        // "minecraft/ambient/cave"; a dot inside a file name also turns into a folder separator.
        String namespacedPath = soundName.replace(':', '/').replace('.', '/');
        for (Map.Entry<String, Path> entry : soundFiles.entrySet()) {
            // Matching is by string suffix in either direction, and the first hit in the map's
            // walk order wins: "minecraft/ambient/cave" matches key "ambient/cave", but also a key
            // of just "cave" if that was visited first.
            if (entry.getKey().endsWith(namespacedPath) || namespacedPath.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }

        Path soundsDir = namespaceDir.resolve("sounds");
        Path candidate = soundsDir.resolve(namespacedPath + ".ogg");
        // The fallback tries .ogg before .wav and never .mp3, and accepts a candidate only if it
        // stays inside sounds after normalization.
        if (isWithin(soundsDir, candidate) && Files.exists(candidate)) return candidate;
        candidate = soundsDir.resolve(namespacedPath + ".wav");
        if (isWithin(soundsDir, candidate) && Files.exists(candidate)) return candidate;

        return null;
    }

    private void scanFonts(ResourcePack pack, Path namespaceDir, String namespace) throws IOException {
        Path fontDir = namespaceDir.resolve("font");
        if (!Files.isDirectory(fontDir)) return;

        try (DirectoryStream<Path> fontFiles = Files.newDirectoryStream(fontDir, "*.json")) {
            for (Path fontFile : fontFiles) {
                JsonObject fontJson = readJsonFile(fontFile);
                if (fontJson.has("providers")) {
                    JsonArray providers = fontJson.getAsJsonArray("providers");
                    for (JsonElement providerElem : providers) {
                        JsonObject provider = providerElem.getAsJsonObject();
                        String type = provider.has("type") ? provider.get("type").getAsString() : "";
                        if ("bitmap".equals(type) && provider.has("file")) {
                            String filePath = provider.get("file").getAsString();
                            // A "file" with a namespace picks that namespace's textures folder,
                            // e.g. "minecraft:font/ascii.png" gives assets/minecraft/textures and
                            // "font/ascii.png". Without a colon, colon is -1, the current
                            // namespace is used and substring(0) keeps the whole path.
                            int colon = filePath.indexOf(':');
                            Path texturesDir = namespaceDir.resolveSibling(
                                colon >= 0 ? filePath.substring(0, colon) : namespace).resolve("textures");
                            filePath = filePath.substring(colon + 1);
                            Path bitmapTex = texturesDir.resolve(filePath);
                            // The path is tried as written, then with ".png" appended, for
                            // references that omit the extension.
                            if (!Files.exists(bitmapTex)) {
                                bitmapTex = texturesDir.resolve(filePath + ".png");
                            }
                            // Two containment checks: the chosen namespace's textures folder must
                            // stay under assets, and the image must stay under that folder.
                            if (isWithin(namespaceDir.getParent(), texturesDir)
                                    && isWithin(texturesDir, bitmapTex) && Files.exists(bitmapTex)) {
                                try {
                                    BufferedImage img = ImageIO.read(bitmapTex.toFile());
                                    if (img != null) {
                                        // The id joins this namespace, the font file name without
                                        // ".json" and the file path, e.g.
                                        // "minecraft:font/default/font/ascii.png"; it differs from
                                        // the id scanTextures gives the same image, so that image
                                        // may appear under both ids.
                                        TextureEntry entry = new TextureEntry(
                                            namespace + ":font/" + fontFile.getFileName().toString().replace(".json", "") + "/" + filePath,
                                            // 构造相对于原始根目录的路径
                                            namespaceDir.getParent().getParent().relativize(bitmapTex),
                                            img.getWidth(),
                                            img.getHeight()
                                        );
                                        pack.addTexture(entry);
                                    }
                                } catch (IOException ignored) {}
                            }
                        }
                    }
                }
            }
        }
    }

    private void scanLanguages(ResourcePack pack, Path namespaceDir, String namespace) throws IOException {
        Path langDir = namespaceDir.resolve("lang");
        if (!Files.isDirectory(langDir)) return;

        try (DirectoryStream<Path> langFiles = Files.newDirectoryStream(langDir, "*.json")) {
            for (Path langFile : langFiles) {
                JsonObject langJson = readJsonFile(langFile);
                String langCode = langFile.getFileName().toString().replace(".json", "");
            }
        }
    }

    // ========== Helpers ==========

    private JsonObject readJsonFile(Path file) throws IOException {
        // The whole file is read into memory as UTF-8 before Gson parses it; a read error reaches
        // the caller as IOException.
        String content = Files.readString(file, StandardCharsets.UTF_8);
        return GSON.fromJson(content, JsonObject.class);
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so "a/b/../../c" is
     * compared in its resolved form. Path.startsWith compares whole name elements, so "/tmp/rp"
     * does not contain "/tmp/rp2".
     */
    private static boolean isWithin(Path base, Path candidate) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        return candidate.toAbsolutePath().normalize().startsWith(normalizedBase);
    }

    /**
     * Lowercases with the root locale, so the result does not depend on the system language, then
     * maps every character outside a-z, 0-9, '_', '-' and '.' to '_': "My Pack (v2)" gives
     * "my_pack__v2_".
     */
    private String sanitizeId(String name) {
        return name.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_\\-.]", "_");
    }

    /**
     * Deletes children before their directory, since File.delete does not remove a non-empty
     * directory. Return values are ignored, so anything that cannot be deleted stays in place
     * without notice; a null from listFiles skips the children.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }
}
