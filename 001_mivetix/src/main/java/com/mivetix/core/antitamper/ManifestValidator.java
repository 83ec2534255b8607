/*
 * Reads a JSON release manifest from disk, checks it against an expected Base64 SHA-256 digest of
 * its exact text, and extracts its version and its file-to-hash map. validate only yields a
 * ManifestCheck. parseManifest reads the file again on its own to build the ReleaseManifest. Both
 * fall back to default values instead of throwing.
 */
package com.mivetix.core.antitamper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManifestValidator {

    private static final Logger log = LoggerFactory.getLogger(ManifestValidator.class);

    public ManifestCheck validate(String manifestPath, String expectedSignature) {
        try {
            String content = Files.readString(Paths.get(manifestPath));
            boolean valid = verifySignature(content, expectedSignature);
            // Used when no version key exists or its value cannot be located.
            String version = "1.0.0";
            // Extracts the quoted value following the "version" key
            if (content.contains("\"version\"")) {
                // 9 is the length of "\"version\"" with its quotes, so start lands just past the
                // key. For {"version": "2.1.0"}, start is 10 at the colon and vStart is 13, so the
                // value is "2.1.0". This is a plain text search, so the first occurrence anywhere
                // in the file wins.
                int start = content.indexOf("\"version\"") + 9;
                int colon = content.indexOf(':', start);
                int vStart = content.indexOf('"', colon) + 1;
                int vEnd = content.indexOf('"', vStart);
                // vStart > 0 rejects the case where no quote follows, since -1 + 1 is 0. vEnd >
                // vStart rejects a missing closing quote or an empty value.
                if (vStart > 0 && vEnd > vStart) version = content.substring(vStart, vEnd);
            }
            ManifestCheck result = new ManifestCheck(manifestPath, valid, version, valid ? "Signature valid" : "Signature invalid");
            log.info("Manifest {} validation: {}", manifestPath, valid ? "valid" : "invalid");
            return result;
        } catch (Exception e) {
            log.error("Failed to validate manifest {}", manifestPath, e);
            // Any read failure yields an invalid check with version "unknown" and the exception
            // message.
            return new ManifestCheck(manifestPath, false, "unknown", "Error: " + e.getMessage());
        }
    }

    public boolean verifySignature(String manifestContent, String signature) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest covers the text exactly as read in UTF-8, so any change, even to
            // whitespace or line endings, alters it. The comparison is case-sensitive against
            // standard padded Base64.
            byte[] hash = md.digest(manifestContent.getBytes(StandardCharsets.UTF_8));
            String computed = Base64.getEncoder().encodeToString(hash);
            return computed.equals(signature);
        } catch (Exception e) {
            log.error("Signature verification failed", e);
            return false;
        }
    }

    public ReleaseManifest parseManifest(String path) {
        try {
            String content = Files.readString(Paths.get(path));
            String version = "1.0.0";
            if (content.contains("\"version\"")) {
                int start = content.indexOf("\"version\"") + 9;
                int colon = content.indexOf(':', start);
                int vStart = content.indexOf('"', colon) + 1;
                int vEnd = content.indexOf('"', vStart);
                if (vStart > 0 && vEnd > vStart) version = content.substring(vStart, vEnd);
            }
            // "files" maps each file to its SHA-256 hash
            Map<String, String> hashes = new LinkedHashMap<>();
            // A missing "files" member yields null and an empty map. A non-object top level, a
            // non-object "files" or a non-string hash throws, and the catch below handles it.
            JsonObject files = JsonParser.parseString(content).getAsJsonObject().getAsJsonObject("files");
            if (files != null) files.entrySet().forEach(e -> hashes.put(e.getKey(), e.getValue().getAsString()));
            // LinkedHashMap keeps the JSON order, so the file list matches the manifest. The
            // signature field is left empty and the timestamp is the parse time.
            return new ReleaseManifest(version, List.copyOf(hashes.keySet()), hashes, "", System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Failed to parse manifest {}", path, e);
            // The fallback has no hashes, so every asset checked against it fails.
            return new ReleaseManifest("unknown", List.of(), Map.of(), "", System.currentTimeMillis());
        }
    }

    /**
     * Parses the whole file, so the result is "unknown" for malformed JSON even when a version key
     * is present.
     */
    public String getManifestVersion(String path) {
        ReleaseManifest manifest = parseManifest(path);
        return manifest.version();
    }
}
