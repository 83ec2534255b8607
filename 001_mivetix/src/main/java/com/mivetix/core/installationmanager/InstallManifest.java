/*
 * What a version installs: package and asset lists, total size and a sha256 string map.
 */
package com.mivetix.core.installationmanager;

import java.util.List;
import java.util.Map;

public record InstallManifest(String version, List<String> packages, List<String> assets, long totalSize,
                              Map<String, String> sha256) {}
