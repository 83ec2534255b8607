package com.mivetix.core.copyright;

import java.util.List;

/**
 * A bill of materials for an asset: its dependencies and their licences, in the given format.
 */
public record SBOMRecord(String assetId, String format, List<String> dependencies, List<String> licenses,
                         long generatedAt) {}
