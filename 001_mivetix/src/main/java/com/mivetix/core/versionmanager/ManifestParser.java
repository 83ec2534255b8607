/*
 * Turns downloaded manifest text into an immutable list of version records using Gson, reading
 * each entry's id, type and release time. The same helper also converts a single version's JSON in
 * parseVersion. parse turns any runtime failure into an empty list, while parseVersion lets Gson's
 * exceptions reach the caller. The asset index, library and main-class lookups build their results
 * from the id alone and never read a manifest.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class ManifestParser {
    private static final Logger log = LoggerFactory.getLogger(ManifestParser.class);

    /**
     * Null data, null raw text and blank text all return an empty list without calling the parser.
     */
    public List<MinecraftVersion> parse(ManifestData data) {
        if (data == null || data.raw() == null || data.raw().isBlank()) {
            log.warn("Cannot parse null or empty manifest data");
            return List.of();
        }
        List<MinecraftVersion> versions = new ArrayList<>();
        // Each entry of the manifest's "versions" array, in manifest order. Text that is not such a
        // manifest gives an empty list.
        try {
            for (JsonElement entry : JsonParser.parseString(data.raw()).getAsJsonObject().getAsJsonArray("versions")) {
                JsonObject version = entry.getAsJsonObject();
                // An entry without "id" makes get return null and this call throw, which the catch
                // turns into an empty result for the whole manifest, not a skipped entry.
                versions.add(toVersion(version.get("id").getAsString(), version));
            }
        } catch (RuntimeException e) {
            log.warn("Cannot parse manifest from {}: {}", data.sourceUrl(), e.getMessage());
            return List.of();
        }
        log.info("Parsed {} versions from manifest", versions.size());
        // The copy is unmodifiable, so callers cannot change the parsed list.
        return List.copyOf(versions);
    }

    public MinecraftVersion parseVersion(String versionId, String json) {
        // Malformed JSON, or JSON whose top level is not an object, throws from Gson here instead
        // of returning null.
        if (versionId == null || json == null) return null;
        return toVersion(versionId, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Reads "type" (default "release") and the date part of "releaseTime" (default "unknown"). A
     * parsed version is not installed, and only releases are marked hero-compatible.
     */
    private static MinecraftVersion toVersion(String id, JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "release";
        String releaseTime = json.has("releaseTime") ? json.get("releaseTime").getAsString() : "unknown";
        // Keeps at most the first ten characters, which is the year-month-day part of a timestamp.
        // The "unknown" default has seven characters and is kept whole.
        return new MinecraftVersion(id, type, releaseTime.substring(0, Math.min(10, releaseTime.length())),
                false, "release".equals(type));
    }

    public String getAssetIndex(String versionId) {
        if (versionId == null) return null;
        return versionId + "-asset-index";
    }

    public List<String> getLibraries(String versionId) {
        if (versionId == null) return List.of();
        // Always three names, formed by adding fixed suffixes to the id.
        return List.of(versionId + "-client.jar", versionId + "-server.jar", versionId + "-realms.jar");
    }

    public String getMainClass(String versionId) {
        if (versionId == null) return null;
        return "net.minecraft.client.main.Main";
    }
}
