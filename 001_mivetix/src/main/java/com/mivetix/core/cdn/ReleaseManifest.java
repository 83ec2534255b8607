/*
 * A CDN release listing: id, version, asset ids, total size, generation time and checksum.
 */
package com.mivetix.core.cdn;

import java.util.List;

public record ReleaseManifest(String releaseId, String version, List<String> assetIds, long totalSize,
                              long generatedAt, String checksum) {}
