/*
 * Pass or fail of an environment check, with OS, free disk and RAM in MB, and warnings.
 */
package com.mivetix.core.installationmanager;

import java.util.List;

public record EnvironmentCheck(boolean pass, String os, long freeDiskMB, long availableRamMB, List<String> warnings) {}
