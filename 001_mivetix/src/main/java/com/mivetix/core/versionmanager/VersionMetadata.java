/*
 * Version data: asset index, libraries, main class, Java bounds and loaders.
 */
package com.mivetix.core.versionmanager;

import java.util.List;

public record VersionMetadata(String assetIndex, List<String> libraries, String mainClass, String minJava,
                              String maxJava, List<String> loaders) {}
