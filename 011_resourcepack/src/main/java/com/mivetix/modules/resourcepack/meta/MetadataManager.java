/*
 * Reads and writes a pack directory's pack.mcmeta as JSON through Gson. parseMetadata turns JSON
 * into an immutable PackMetadata with defaults for absent fields. exportMetadataToJson builds the
 * JSON back and leaves out empty sections. Each update, addOverlay and removeOverlay call reads
 * the file, builds a new record with one field changed, and writes the whole file again. Only
 * fields the record models survive that cycle. Overlay formats are held as decimal strings and
 * turned back into JSON integers on export.
 */
package com.mivetix.modules.resourcepack.meta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages pack.mcmeta metadata including read, write, add/remove overlays, and JSON serialization.
 */
public class MetadataManager {

    /**
     * Pretty printing makes the written pack.mcmeta indented and multi-line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Read pack metadata from a pack directory.
     */
    public PackMetadata readMetadata(Path packDir) throws IOException {
        Path mcmetaPath = packDir.resolve("pack.mcmeta");
        // The explicit check reports which directory lacked the file instead of failing inside
        // readString.
        if (!Files.exists(mcmetaPath)) {
            throw new IOException("pack.mcmeta not found in " + packDir);
        }
        String content = Files.readString(mcmetaPath, StandardCharsets.UTF_8);
        return parseMetadata(content);
    }

    /**
     * Write pack metadata to a pack directory.
     */
    public void writeMetadata(Path packDir, PackMetadata metadata) throws IOException {
        Path mcmetaPath = packDir.resolve("pack.mcmeta");
        String json = exportMetadataToJson(metadata);
        // Replaces the whole file, so anything the parser does not keep, such as non-primitive
        // custom values or a description object's fields other than "text", is not written back.
        Files.writeString(mcmetaPath, json, StandardCharsets.UTF_8);
    }

    /**
     * Update the description in pack metadata.
     */
    public void updateDescription(Path packDir, String description) throws IOException {
        // Read-modify-write: every field except the description is copied from the current file
        // into the new record.
        PackMetadata meta = readMetadata(packDir);
        PackMetadata updated = new PackMetadata(
            description, meta.formatVersion(), meta.filterBlock(),
            meta.overlay(), meta.language(), meta.custom()
        );
        writeMetadata(packDir, updated);
    }

    /**
     * Update the format version in pack metadata.
     */
    public void updateFormatVersion(Path packDir, int version) throws IOException {
        PackMetadata meta = readMetadata(packDir);
        PackMetadata updated = new PackMetadata(
            meta.description(), version, meta.filterBlock(),
            meta.overlay(), meta.language(), meta.custom()
        );
        writeMetadata(packDir, updated);
    }

    /**
     * Add an overlay entry to pack metadata.
     */
    public void addOverlay(Path packDir, String targetDir, String formats) throws IOException {
        PackMetadata meta = readMetadata(packDir);
        List<OverlayInfo> overlays = new ArrayList<>(meta.overlay());
        List<String> formatsList = new ArrayList<>();
        // Splits a comma list and trims each part, e.g. "15, 16" becomes ["15","16"]; the values
        // are not checked as numbers here.
        if (formats.contains(",")) {
            for (String f : formats.split(",")) {
                formatsList.add(f.trim());
            }
        } else {
            formatsList.add(formats.trim());
        }
        // New overlays go to the end. An existing entry for the same directory is not replaced, so
        // repeated calls add duplicates.
        overlays.add(new OverlayInfo(targetDir, List.copyOf(formatsList)));
        PackMetadata updated = new PackMetadata(
            meta.description(), meta.formatVersion(), meta.filterBlock(),
            overlays, meta.language(), meta.custom()
        );
        // Export runs before writing, so a format that is not an integer makes Integer.parseInt
        // throw and leaves the file untouched.
        writeMetadata(packDir, updated);
    }

    /**
     * Remove an overlay entry from pack metadata by directory.
     */
    public void removeOverlay(Path packDir, String targetDir) throws IOException {
        PackMetadata meta = readMetadata(packDir);
        List<OverlayInfo> overlays = new ArrayList<>(meta.overlay());
        // Removes every entry whose directory matches; if none match, the file is still rewritten
        // with the same content.
        overlays.removeIf(o -> o.directory().equals(targetDir));
        PackMetadata updated = new PackMetadata(
            meta.description(), meta.formatVersion(), meta.filterBlock(),
            overlays, meta.language(), meta.custom()
        );
        writeMetadata(packDir, updated);
    }

    /**
     * Export metadata to JSON string.
     */
    public String exportMetadataToJson(PackMetadata metadata) {
        JsonObject root = new JsonObject();
        JsonObject packObj = new JsonObject();
        packObj.addProperty("description", metadata.description());
        packObj.addProperty("pack_format", metadata.formatVersion());
        root.add("pack", packObj);

        // Filter block
        if (!metadata.filterBlock().isEmpty()) {
            JsonObject filterObj = new JsonObject();
            JsonArray blockArr = new JsonArray();
            for (PatternInfo pi : metadata.filterBlock()) {
                JsonObject blockObj = new JsonObject();
                blockObj.addProperty("namespace", pi.namespace());
                blockObj.addProperty("path", pi.path());
                blockArr.add(blockObj);
            }
            filterObj.add("block", blockArr);
            root.add("filter", filterObj);
        }

        // Overlays
        if (!metadata.overlay().isEmpty()) {
            JsonObject overlaysObj = new JsonObject();
            JsonArray entriesArr = new JsonArray();
            for (OverlayInfo oi : metadata.overlay()) {
                JsonObject entryObj = new JsonObject();
                entryObj.addProperty("directory", oi.directory());
                JsonArray formatsArr = new JsonArray();
                for (String f : oi.formats()) {
                    // Formats kept as strings go back to JSON integers, e.g. "15" becomes 15.
                    formatsArr.add(Integer.parseInt(f));
                }
                entryObj.add("formats", formatsArr);
                entriesArr.add(entryObj);
            }
            overlaysObj.add("entries", entriesArr);
            root.add("overlays", overlaysObj);
        }

        // Language info
        if (!metadata.language().isEmpty()) {
            JsonObject langObj = new JsonObject();
            for (var entry : metadata.language().entrySet()) {
                JsonObject infoObj = new JsonObject();
                LangInfo li = entry.getValue();
                infoObj.addProperty("name", li.name());
                infoObj.addProperty("region", li.region());
                infoObj.addProperty("bidirectional", li.bidirectional());
                langObj.add(entry.getKey(), infoObj);
            }
            root.add("language", langObj);
        }

        // Custom
        if (!metadata.custom().isEmpty()) {
            JsonObject customObj = new JsonObject();
            for (var entry : metadata.custom().entrySet()) {
                Object v = entry.getValue();
                // Booleans and numbers keep their JSON types, other values are written as their
                // toString text, and null becomes a JSON null.
                if (v instanceof Boolean b) {
                    customObj.addProperty(entry.getKey(), b);
                } else if (v instanceof Number n) {
                    customObj.addProperty(entry.getKey(), n);
                } else {
                    customObj.addProperty(entry.getKey(), v == null ? null : v.toString());
                }
            }
            root.add("custom", customObj);
        }

        return GSON.toJson(root);
    }

    /**
     * Import metadata from JSON string.
     */
    public PackMetadata importMetadataFromJson(String json) {
        // Uses the same parsing as readMetadata, without touching any file.
        return parseMetadata(json);
    }

    /**
     * Validate metadata for correctness.
     */
    public ValidationResult validateMetadata(PackMetadata metadata) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (metadata.description() == null || metadata.description().isBlank()) {
            errors.add("Description is missing or blank");
        }

        // Zero and negative formats are errors, and the parser's default of 1 passes.
        if (metadata.formatVersion() <= 0) {
            errors.add("pack_format must be a positive integer");
        }

        for (PatternInfo pi : metadata.filterBlock()) {
            if (pi.namespace() == null || pi.namespace().isBlank()) {
                errors.add("Filter block pattern is missing namespace");
            }
        }

        for (OverlayInfo oi : metadata.overlay()) {
            if (oi.directory() == null || oi.directory().isBlank()) {
                errors.add("Overlay entry is missing directory");
            }
            // A missing or empty format list is only a warning and does not affect validity.
            if (oi.formats() == null || oi.formats().isEmpty()) {
                warnings.add("Overlay entry '" + oi.directory() + "' has no formats specified");
            }
        }

        for (var entry : metadata.language().entrySet()) {
            if (entry.getValue().name() == null || entry.getValue().name().isBlank()) {
                warnings.add("Language '" + entry.getKey() + "' has no name");
            }
        }

        // Warnings never make a result invalid; only errors do.
        boolean valid = errors.isEmpty();
        return new ValidationResult(valid, List.copyOf(errors), List.copyOf(warnings));
    }

    private PackMetadata parseMetadata(String json) {
        // Malformed JSON, or a root that is not an object, makes Gson throw here.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        // Defaults used when "pack" or its fields are absent: an empty description and format 1.
        String description = "";
        int formatVersion = 1;

        if (root.has("pack")) {
            JsonObject packObj = root.getAsJsonObject("pack");
            if (packObj.has("pack_format")) {
                formatVersion = packObj.get("pack_format").getAsInt();
            }
            if (packObj.has("description")) {
                JsonElement descElem = packObj.get("description");
                // A primitive description is read as text, so a number becomes its digits. An
                // object description supplies only its "text" field, and an array leaves the
                // description empty.
                if (descElem.isJsonPrimitive()) {
                    description = descElem.getAsString();
                } else if (descElem.isJsonObject()) {
                    JsonObject descObj = descElem.getAsJsonObject();
                    if (descObj.has("text")) {
                        description = descObj.get("text").getAsString();
                    }
                }
            }
        }

        // Filter block
        List<PatternInfo> filterBlock = new ArrayList<>();
        if (root.has("filter") && root.getAsJsonObject("filter").has("block")) {
            JsonArray blockArr = root.getAsJsonObject("filter").getAsJsonArray("block");
            for (JsonElement elem : blockArr) {
                JsonObject blockObj = elem.getAsJsonObject();
                // Missing namespace or path becomes an empty string, which validateMetadata then
                // reports for namespace.
                String ns = blockObj.has("namespace") ? blockObj.get("namespace").getAsString() : "";
                String path = blockObj.has("path") ? blockObj.get("path").getAsString() : "";
                filterBlock.add(new PatternInfo(ns, path));
            }
        }

        // Overlays
        List<OverlayInfo> overlay = new ArrayList<>();
        if (root.has("overlays") && root.getAsJsonObject("overlays").has("entries")) {
            JsonArray entriesArr = root.getAsJsonObject("overlays").getAsJsonArray("entries");
            for (JsonElement elem : entriesArr) {
                JsonObject entryObj = elem.getAsJsonObject();
                String directory = entryObj.has("directory") ? entryObj.get("directory").getAsString() : "";
                List<String> formats = new ArrayList<>();
                if (entryObj.has("formats")) {
                    JsonArray formatsArr = entryObj.getAsJsonArray("formats");
                    for (JsonElement f : formatsArr) {
                        // Formats become decimal strings, e.g. [15, 16] becomes "15","16"; a
                        // non-numeric element makes getAsInt throw.
                        formats.add(String.valueOf(f.getAsInt()));
                    }
                }
                overlay.add(new OverlayInfo(directory, List.copyOf(formats)));
            }
        }

        // Language
        Map<String, LangInfo> language = new LinkedHashMap<>();
        if (root.has("language")) {
            JsonObject langObj = root.getAsJsonObject("language");
            for (var entry : langObj.entrySet()) {
                JsonObject infoObj = entry.getValue().getAsJsonObject();
                String name = infoObj.has("name") ? infoObj.get("name").getAsString() : "";
                String region = infoObj.has("region") ? infoObj.get("region").getAsString() : "";
                // A missing bidirectional flag means false.
                boolean bidirectional = infoObj.has("bidirectional") && infoObj.get("bidirectional").getAsBoolean();
                language.put(entry.getKey(), new LangInfo(name, region, bidirectional));
            }
        }

        // Custom
        Map<String, Object> custom = new LinkedHashMap<>();
        if (root.has("custom")) {
            JsonObject customObj = root.getAsJsonObject("custom");
            for (var entry : customObj.entrySet()) {
                JsonElement val = entry.getValue();
                // Only primitives are kept; nested objects, arrays and JSON nulls under "custom"
                // are skipped.
                if (val.isJsonPrimitive()) {
                    JsonPrimitive prim = val.getAsJsonPrimitive();
                    if (prim.isBoolean()) {
                        custom.put(entry.getKey(), prim.getAsBoolean());
                    } else if (prim.isNumber()) {
                        custom.put(entry.getKey(), prim.getAsNumber());
                    } else {
                        custom.put(entry.getKey(), prim.getAsString());
                    }
                }
            }
        }

        // The copies make the record immutable, but Map.copyOf does not keep insertion order, so
        // language and custom entries may be exported in a different order than read.
        return new PackMetadata(
            description, formatVersion, List.copyOf(filterBlock),
            List.copyOf(overlay), Map.copyOf(language), Map.copyOf(custom)
        );
    }

    /**
     * Metadata record representing pack.mcmeta contents.
     */
    public record PackMetadata(String description, int formatVersion,
                               List<PatternInfo> filterBlock, List<OverlayInfo> overlay,
                               Map<String, LangInfo> language, Map<String, Object> custom) {}

    /**
     * Pattern info for filter blocks.
     */
    public record PatternInfo(String namespace, String path) {}

    /**
     * Overlay info entry.
     */
    public record OverlayInfo(String directory, List<String> formats) {}

    /**
     * Language info entry.
     */
    public record LangInfo(String name, String region, boolean bidirectional) {}

    /**
     * Validation result record.
     */
    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings) {}
}
