/*
 * Whether an installation is valid, the issues found and its size in bytes.
 */
package com.mivetix.core.javamanager;

import java.util.List;

public record InstallationStatus(boolean valid, List<String> issues, long sizeBytes) {}
