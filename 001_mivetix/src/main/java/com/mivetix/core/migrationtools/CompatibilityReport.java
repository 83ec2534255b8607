package com.mivetix.core.migrationtools;

import java.util.List;

/**
 * The outcome of checking a migration source: compatible unless an error was found.
 */
public record CompatibilityReport(boolean compatible, String sourceVersion, String targetVersion,
                                  List<String> warnings, List<String> errors) {}
