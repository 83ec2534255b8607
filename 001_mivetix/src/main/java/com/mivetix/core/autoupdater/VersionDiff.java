/*
 * The files modified, added and removed between the current and latest versions.
 */
package com.mivetix.core.autoupdater;

import java.util.List;

public record VersionDiff(String currentVersion, String latestVersion, List<String> modifiedFiles,
                          List<String> addedFiles, List<String> removedFiles) {}
