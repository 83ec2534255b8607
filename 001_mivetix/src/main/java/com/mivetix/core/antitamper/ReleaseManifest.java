package com.mivetix.core.antitamper;

import java.util.List;
import java.util.Map;

/**
 * A release manifest: its version, the files it lists with their SHA-256 hashes (hex), and its
 * signature.
 */
public record ReleaseManifest(String version, List<String> files, Map<String, String> fileHashes, String signature,
                              long parsedAt) {
}
