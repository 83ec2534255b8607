/*
 * The minimum and recommended Java versions for a Minecraft version and loader, and whether they
 * are compatible.
 */
package com.mivetix.core.javamanager;

public record VersionRequirement(String mcVersion, String loader, String minJava, String recommendedJava,
                                 boolean compatible) {}
