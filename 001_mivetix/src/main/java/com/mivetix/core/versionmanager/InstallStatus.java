/*
 * Whether a version is installed and verified, with its missing and damaged file lists.
 */
package com.mivetix.core.versionmanager;

import java.util.List;

public record InstallStatus(boolean installed, boolean verified, List<String> missingFiles, List<String> damagedFiles) {}
