/*
 * Walks a pack directory through several independent passes and gathers their ValidationIssue
 * records into one immutable ValidationReport. validate runs the structure, texture, model, sound
 * and font passes in that order. When assets is a directory it also runs the duplicate-path and
 * file-name-case checks, then counts files by extension. Each pass builds and returns its own
 * list, and the only fields are two constant byte signatures, so calls share no state. Per-file
 * helpers read headers or parse JSON with Gson and turn most read or parse failures into ERROR
 * issues instead of throwing.
 */
package com.mivetix.modules.resourcepack.validation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Validates resource pack contents against a rule set.
 * Supports structure, asset, text, and binary validation.
 */
public class PackValidator {

    /**
     * Compared byte by byte with the first eight bytes of each .png file in checkPngValidity; the
     * (byte) cast is needed because the first value is above Java's signed byte maximum of 127.
     */
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Compared with the first four bytes of each .ogg file in checkOggValidity.
     */
    private static final byte[] OGG_SIGNATURE = {
            0x4F, 0x67, 0x67, 0x53  // "OggS"
    };

    /**
     * Issue level for validation results.
     */
    public enum IssueLevel {
        /**
         * Only ERROR makes a report invalid in validate; WARN and INFO are only counted in the
         * summary.
         */
        ERROR, WARN, INFO
    }

    /**
     * A single validation issue.
     */
    public record ValidationIssue(
            IssueLevel level,
            String path,
            String message,
            String ruleId
    ) {}

    /**
     * The result of a full pack validation.
     */
    public record ValidationReport(
            String packId,
            boolean valid,
            List<ValidationIssue> issues,
            String summary,
            Map<String, Integer> assetCounts
    ) {}

    /**
     * Validates all aspects of a resource pack.
     *
     * @param packDir the root directory of the pack
     * @return a complete validation report
     */
    public ValidationReport validate(Path packDir) {
        // Issues are appended pass by pass, so the report lists structure issues first, then
        // textures, models, sounds and fonts.
        List<ValidationIssue> issues = new ArrayList<>();
        // Insertion order is kept while filling, but Map.copyOf at the end returns a map whose
        // iteration order is unspecified.
        Map<String, Integer> assetCounts = new LinkedHashMap<>();

        // Structure validation
        issues.addAll(validateStructure(packDir));

        // Texture validation
        issues.addAll(validateTextures(packDir));

        // Model validation
        issues.addAll(validateModels(packDir));

        // Sound validation
        issues.addAll(validateSounds(packDir));

        // Font validation
        issues.addAll(validateFonts(packDir));

        // Duplicate asset and path case checks
        Path assetsDir = packDir.resolve("assets");
        // The other passes each repeat this directory check internally; here it keeps the
        // duplicate and case helpers from walking a missing directory.
        if (Files.isDirectory(assetsDir)) {
            issues.addAll(checkDuplicateAssets(assetsDir));
            issues.addAll(checkPathCase(assetsDir));
        }

        // Compute summary
        boolean valid = issues.stream().noneMatch(i -> i.level() == IssueLevel.ERROR);
        // Path.getFileName returns null for a path with no name elements, such as a file system
        // root, so packDir needs at least one name element.
        String packId = packDir.getFileName().toString();

        long errorCount = issues.stream().filter(i -> i.level() == IssueLevel.ERROR).count();
        long warnCount = issues.stream().filter(i -> i.level() == IssueLevel.WARN).count();
        long infoCount = issues.stream().filter(i -> i.level() == IssueLevel.INFO).count();

        // Example: two errors, one warning and no info issues give "2 errors, 1 warnings, 0 info".
        String summary = String.format("%d errors, %d warnings, %d info",
                errorCount, warnCount, infoCount);

        // Count assets by type
        assetCounts.put("textures", countFilesByExt(assetsDir, ".png", ".mcmeta"));
        // Counting goes by suffix across all of assets, so every .json file counts as a model,
        // including sounds.json and font definitions. All counts are 0 when assets is missing.
        assetCounts.put("models", countFilesByExt(assetsDir, ".json"));
        assetCounts.put("sounds", countFilesByExt(assetsDir, ".ogg", ".wav", ".mp3"));
        // Fonts are always recorded as 0, whatever the pack contains.
        assetCounts.put("fonts", 0);

        // List.copyOf and Map.copyOf make the report unmodifiable; both reject null elements, and
        // none are added here.
        return new ValidationReport(packId, valid, List.copyOf(issues), summary, Map.copyOf(assetCounts));
    }

    /**
     * Validates a single asset file.
     *
     * @param assetFile the file to validate
     * @return list of validation issues for this file
     */
    public List<ValidationIssue> validateAsset(Path assetFile) {
        List<ValidationIssue> issues = new ArrayList<>();
        // Lowercasing with Locale.ROOT lets ".PNG" match. Other extensions, such as .mcmeta or
        // .wav, return an empty list. A .png gets only the header check, not the dimension check,
        // and a .json gets only a syntax check, whatever folder it is in.
        String fileName = assetFile.getFileName().toString().toLowerCase(Locale.ROOT);

        if (fileName.endsWith(".png")) {
            issues.addAll(checkPngValidity(assetFile));
        } else if (fileName.endsWith(".json")) {
            issues.addAll(checkJsonValidity(assetFile));
        } else if (fileName.endsWith(".ogg")) {
            issues.addAll(checkOggValidity(assetFile));
        }

        return issues;
    }

    /**
     * Validates the pack structure (pack.mcmeta, assets directory).
     */
    public List<ValidationIssue> validateStructure(Path packDir) {
        List<ValidationIssue> issues = new ArrayList<>();

        // Check pack.mcmeta exists and is valid JSON
        Path mcmeta = packDir.resolve("pack.mcmeta");
        // A directory named pack.mcmeta passes this test, then fails readString and is reported as
        // RP-002.
        if (!Files.exists(mcmeta)) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "pack.mcmeta",
                    "Missing pack.mcmeta file", "RP-001"));
        } else {
            try {
                String content = Files.readString(mcmeta, StandardCharsets.UTF_8);
                // The parsed tree is discarded, so only syntax is checked and no fields are
                // required. Read errors and Gson parse errors both land in the same RP-002 issue.
                JsonParser.parseString(content);
            } catch (Exception e) {
                issues.add(new ValidationIssue(IssueLevel.ERROR, "pack.mcmeta",
                        "Invalid JSON in pack.mcmeta: " + e.getMessage(), "RP-002"));
            }
        }

        // Check assets directory exists
        Path assetsDir = packDir.resolve("assets");
        // A missing assets directory is only a WARN, so a pack with nothing but a valid
        // pack.mcmeta still counts as valid.
        if (!Files.isDirectory(assetsDir)) {
            issues.add(new ValidationIssue(IssueLevel.WARN, "assets/",
                    "Missing assets directory", "RP-003"));
        } else {
            // Check for at least one namespace
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assetsDir)) {
                boolean hasNamespace = false;
                // Only subdirectories count as namespaces, so loose files directly under assets
                // still trigger RP-004. The loop stops at the first directory found.
                for (Path ns : namespaces) {
                    if (Files.isDirectory(ns)) {
                        hasNamespace = true;
                        break;
                    }
                }
                if (!hasNamespace) {
                    issues.add(new ValidationIssue(IssueLevel.WARN, "assets/",
                            "No namespace directories found under assets/", "RP-004"));
                }
            } catch (IOException e) {
                // The later walking passes can report their own errors for the same unreadable
                // directory.
                issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                        "Cannot read assets directory: " + e.getMessage(), "RP-005"));
            }
        }

        return issues;
    }

    /**
     * Validates all textures in the pack.
     */
    public List<ValidationIssue> validateTextures(Path packDir) {
        List<ValidationIssue> issues = new ArrayList<>();
        Path assetsDir = packDir.resolve("assets");

        // Returns no issues here because validateStructure already reports RP-003 for a missing
        // assets directory.
        if (!Files.isDirectory(assetsDir)) {
            return issues;
        }

        try {
            // Files.walk throws IOException when it starts and wraps later directory failures in
            // UncheckedIOException during forEach, which is why both are caught. Issues gathered
            // before a failure stay in the list.
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .forEach(pngFile -> {
                        // Both checks run on every .png. The dimension check does not verify the
                        // signature, so a file that fails the header check can also get RP-104 or
                        // RP-105.
                        issues.addAll(checkPngValidity(pngFile));
                        issues.addAll(checkTextureDimensions(pngFile));
                    });
        } catch (IOException | UncheckedIOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                    "Error walking texture files: " + e.getMessage(), "RP-010"));
        }

        return issues;
    }

    /**
     * Validates all models in the pack.
     */
    public List<ValidationIssue> validateModels(Path packDir) {
        List<ValidationIssue> issues = new ArrayList<>();
        Path assetsDir = packDir.resolve("assets");

        if (!Files.isDirectory(assetsDir)) {
            return issues;
        }

        try {
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        // Backslashes become slashes so the "/models/" test also works with
                        // Windows separators. Example: assets/minecraft/models/block/stone.json
                        // matches; assets/minecraft/blockstates/stone.json does not.
                        String path = p.toString().toLowerCase(Locale.ROOT).replace('\\', '/');
                        return path.endsWith(".json") && path.contains("/models/");
                    })
                    .forEach(jsonFile -> {
                        // Both helpers parse the file on their own, so malformed JSON gives RP-202
                        // from the first and RP-205 from the second.
                        issues.addAll(checkJsonValidity(jsonFile));
                        issues.addAll(checkModelParentReference(jsonFile));
                    });
        } catch (IOException | UncheckedIOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                    "Error walking model files: " + e.getMessage(), "RP-020"));
        }

        return issues;
    }

    /**
     * Validates all sound files in the pack.
     */
    public List<ValidationIssue> validateSounds(Path packDir) {
        List<ValidationIssue> issues = new ArrayList<>();
        Path assetsDir = packDir.resolve("assets");

        if (!Files.isDirectory(assetsDir)) {
            return issues;
        }

        // Validate OGG files
        try {
            // Sounds are walked twice, once per file kind. Each walk has its own error code, so a
            // failure in one walk does not skip the other.
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg"))
                    .forEach(oggFile -> issues.addAll(checkOggValidity(oggFile)));
        } catch (IOException | UncheckedIOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                    "Error walking sound files: " + e.getMessage(), "RP-030"));
        }

        // Validate sounds.json files
        try {
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        // The name must match exactly after lowercasing, so "Sounds.JSON" matches
                        // at any depth and in any namespace.
                        return name.equals("sounds.json");
                    })
                    .forEach(soundsJson -> issues.addAll(checkJsonValidity(soundsJson)));
        } catch (IOException | UncheckedIOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                    "Error walking sounds.json: " + e.getMessage(), "RP-031"));
        }

        return issues;
    }

    /**
     * Validates all font definitions in the pack.
     */
    public List<ValidationIssue> validateFonts(Path packDir) {
        List<ValidationIssue> issues = new ArrayList<>();
        Path assetsDir = packDir.resolve("assets");

        if (!Files.isDirectory(assetsDir)) {
            return issues;
        }

        try {
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String path = p.toString().toLowerCase(Locale.ROOT).replace('\\', '/');
                        // The folder name is the singular "/font/". Example:
                        // assets/minecraft/font/default.json matches.
                        return path.endsWith(".json") && path.contains("/font/");
                    })
                    .forEach(fontFile -> {
                        // As with models, malformed JSON is reported twice: RP-202 here and RP-404
                        // from the provider check.
                        issues.addAll(checkJsonValidity(fontFile));
                        issues.addAll(checkFontProviderDefinitions(fontFile));
                    });
        } catch (IOException | UncheckedIOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, "assets/",
                    "Error walking font files: " + e.getMessage(), "RP-040"));
        }

        return issues;
    }

    // -----------------------------------------------------------------------
    // Private validation helpers
    // -----------------------------------------------------------------------

    private List<ValidationIssue> checkPngValidity(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try (InputStream is = Files.newInputStream(file)) {
            // readNBytes returns fewer than 8 bytes only at end of stream, so a short array means
            // a short file; an empty file gives length 0 and RP-101.
            byte[] header = is.readNBytes(8);
            if (header.length < 8) {
                issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                        "PNG file is too small (less than 8 bytes)", "RP-101"));
                return issues;
            }
            // Returns at the first mismatching byte, so each file gets at most one header issue.
            for (int i = 0; i < 8; i++) {
                if (header[i] != PNG_SIGNATURE[i]) {
                    issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                            "File has .png extension but is not a valid PNG (invalid header)", "RP-102"));
                    return issues;
                }
            }
        } catch (IOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot read PNG file: " + e.getMessage(), "RP-103"));
        }

        return issues;
    }

    private List<ValidationIssue> checkTextureDimensions(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try {
            // Read the PNG header to get dimensions
            // PNG structure: 8-byte signature, then IHDR chunk
            // IHDR chunk: 4-byte length, 4-byte type ("IHDR"), then width(4), height(4)
            byte[] data = Files.readAllBytes(file);
            // 24 is where the height field ends: 8 signature bytes, 4 length bytes, 4 type bytes,
            // 4 width bytes, then 4 height bytes. The whole file is read into memory even though
            // only these bytes are used.
            if (data.length < 24) {
                issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                        "PNG file is too small to read dimensions", "RP-104"));
                return issues;
            }

            // Read width at offset 16, height at offset 20
            int width = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16)
                    | ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
            // Bytes are combined big-endian, so 00 00 01 00 gives 256. The type bytes at offsets
            // 12 to 15 are not read, so the offsets assume IHDR is the first chunk. A value with
            // the top bit set becomes a negative int.
            int height = ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16)
                    | ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);

            // Example: 64x32 passes; 100x64 warns with "100x64". Zero or negative sizes fail
            // because isPowerOfTwo needs n > 0. This is only a WARN and does not make the pack
            // invalid.
            if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) {
                issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                        String.format("Texture dimensions %dx%d are not powers of 2", width, height),
                        "RP-105"));
            }
        } catch (IOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot read PNG dimensions: " + e.getMessage(), "RP-106"));
        }

        return issues;
    }

    private List<ValidationIssue> checkJsonValidity(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try {
            // IOException is caught first, so read failures get RP-201; this includes bytes that
            // are not valid UTF-8. Any other exception, such as a Gson syntax error, gets RP-202.
            String content = Files.readString(file, StandardCharsets.UTF_8);
            JsonParser.parseString(content);
        } catch (IOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot read JSON file: " + e.getMessage(), "RP-201"));
        } catch (Exception e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Invalid JSON: " + e.getMessage(), "RP-202"));
        }

        return issues;
    }

    private List<ValidationIssue> checkOggValidity(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try (InputStream is = Files.newInputStream(file)) {
            // Works like the PNG check but uses four bytes; only the leading marker is compared,
            // and nothing further in the stream is checked.
            byte[] header = is.readNBytes(4);
            if (header.length < 4) {
                issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                        "OGG file is too small (less than 4 bytes)", "RP-301"));
                return issues;
            }
            for (int i = 0; i < 4; i++) {
                if (header[i] != OGG_SIGNATURE[i]) {
                    issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                            "File has .ogg extension but is not a valid OGG (invalid header)", "RP-302"));
                    return issues;
                }
            }
        } catch (IOException e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot read OGG file: " + e.getMessage(), "RP-303"));
        }

        return issues;
    }

    private List<ValidationIssue> checkModelParentReference(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            // getAsJsonObject throws when the root is an array or a primitive; the catch below
            // reports that as RP-205.
            JsonObject root = JsonParser.parseString(content).getAsJsonObject();

            if (root.has("parent")) {
                // A blank string, such as "" or "   ", gives RP-203. A non-primitive parent value
                // makes getAsString throw, which ends in RP-205.
                String parent = root.get("parent").getAsString();
                if (parent == null || parent.isBlank()) {
                    issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                            "Model has empty parent reference", "RP-203"));
                }
            }

            // Check texture references
            if (root.has("textures")) {
                // If "textures" is not an object this throws, RP-205 is reported, and no texture
                // entries are checked.
                JsonObject textures = root.getAsJsonObject("textures");
                for (var entry : textures.entrySet()) {
                    Object val = entry.getValue();
                    // Arrays, objects and other non-primitive values are skipped.
                    if (val instanceof JsonPrimitive prim) {
                        String ref = prim.getAsString();
                        // Only a lone "#" warns: "#" has length 1 and warns, "#all" has length 4
                        // and passes, and "" passes because it does not start with "#".
                        if (ref != null && ref.startsWith("#") && ref.length() <= 1) {
                            issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                                    "Model has empty texture reference for key '" + entry.getKey() + "'", "RP-204"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a syntax error that checkJsonValidity already reported,
            // becomes one ERROR. Warnings added before the failure are kept.
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot check model parent reference: " + e.getMessage(), "RP-205"));
        }

        return issues;
    }

    private List<ValidationIssue> checkFontProviderDefinitions(Path file) {
        List<ValidationIssue> issues = new ArrayList<>();

        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(content).getAsJsonObject();

            if (root.has("providers")) {
                // getAsJsonArray throws if "providers" is not an array, which ends in RP-404 with
                // no per-provider checks.
                JsonArray providers = root.getAsJsonArray("providers");
                for (int i = 0; i < providers.size(); i++) {
                    // A non-object element throws and stops the loop; issues already added for
                    // earlier indexes stay in the list next to RP-404.
                    JsonObject provider = providers.get(i).getAsJsonObject();
                    if (!provider.has("type")) {
                        issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                                "Font provider at index " + i + " has no 'type' field", "RP-401"));
                    } else {
                        // A type made only of whitespace, such as "  ", counts as empty and gives
                        // RP-402.
                        String type = provider.get("type").getAsString();
                        if (type == null || type.isBlank()) {
                            issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                                    "Font provider at index " + i + " has empty type", "RP-402"));
                        }
                    }

                    // The type is read again here, and a missing type is compared as "", so no
                    // bitmap check runs. The match is case-sensitive, so "Bitmap" does not require
                    // "file".
                    if ("bitmap".equals(provider.has("type") ? provider.get("type").getAsString() : "")) {
                        if (!provider.has("file")) {
                            issues.add(new ValidationIssue(IssueLevel.WARN, file.toString(),
                                    "Bitmap font provider at index " + i + " is missing 'file' field", "RP-403"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            issues.add(new ValidationIssue(IssueLevel.ERROR, file.toString(),
                    "Cannot parse font definition: " + e.getMessage(), "RP-404"));
        }

        return issues;
    }

    private List<ValidationIssue> checkDuplicateAssets(Path assetsDir) {
        List<ValidationIssue> issues = new ArrayList<>();
        Map<String, List<Path>> assetPaths = new LinkedHashMap<>();

        try {
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        // Key is the lowercased path relative to assets/
                        Path relative = assetsDir.relativize(file);
                        // Keys are lowercased and use slashes, so
                        // minecraft/textures/block/Stone.png and
                        // minecraft/textures/block/stone.png share one key and give "found 2
                        // times".
                        String assetPath = relative.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                        assetPaths.computeIfAbsent(assetPath, k -> new ArrayList<>()).add(file);
                    });
        } catch (IOException | UncheckedIOException e) {
            // If the walk fails, no issue is recorded, and any paths already collected are
            // dropped.
            return issues;
        }

        // Because the map keeps insertion order, warnings come out in the order each key was first
        // seen during the walk.
        for (var entry : assetPaths.entrySet()) {
            if (entry.getValue().size() > 1) {
                // The reported path is the lowercased key, not the path of any one real file.
                issues.add(new ValidationIssue(IssueLevel.WARN, entry.getKey(),
                        "Duplicate asset path found " + entry.getValue().size() + " times", "RP-501"));
            }
        }

        return issues;
    }

    private List<ValidationIssue> checkPathCase(Path assetsDir) {
        List<ValidationIssue> issues = new ArrayList<>();

        try {
            Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        String fileName = file.getFileName().toString();
                        // Only the final name is checked, not folder names. Example:
                        // Blocks/stone.png passes, while blocks/Stone.png gives an INFO issue. The
                        // reported path keeps the platform's separators.
                        if (!fileName.equals(fileName.toLowerCase(Locale.ROOT))) {
                            issues.add(new ValidationIssue(IssueLevel.INFO, assetsDir.relativize(file).toString(),
                                    "Asset path contains uppercase characters (should be lowercase)", "RP-502"));
                        }
                    });
        } catch (IOException | UncheckedIOException e) {
        }

        return issues;
    }

    private int countFilesByExt(Path assetsDir, String... extensions) {
        // Names are lowercased before matching, so the extensions passed in must be lowercase. A
        // file is counted once even if it matches several extensions, because the filter returns
        // at the first match.
        if (!Files.isDirectory(assetsDir)) {
            return 0;
        }
        try {
            return (int) Files.walk(assetsDir)
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        for (String ext : extensions) {
                            if (name.endsWith(ext)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .count();
        } catch (IOException | UncheckedIOException e) {
            // A walk failure reports a count of 0 instead of a partial count.
            return 0;
        }
    }

    private boolean isPowerOfTwo(int n) {
        // A power of two has exactly one set bit, so n & (n - 1) clears it: 64 & 63 is 0 and
        // passes, 48 & 47 is 32 and fails, and 0 is excluded by n > 0.
        return n > 0 && (n & (n - 1)) == 0;
    }
}
