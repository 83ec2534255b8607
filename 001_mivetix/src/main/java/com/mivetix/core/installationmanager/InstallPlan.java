/*
 * Packages, assets, estimated size and steps planned from one manifest.
 */
package com.mivetix.core.installationmanager;

import java.util.List;

public record InstallPlan(String manifestId, List<String> packages, List<String> assets, long estimatedSize,
                          List<String> steps) {}
