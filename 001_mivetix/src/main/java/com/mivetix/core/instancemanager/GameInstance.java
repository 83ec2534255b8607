/*
 * A game instance with its name, Minecraft version, loader, hero profile id, creation and update
 * timestamps, and size in bytes.
 */
package com.mivetix.core.instancemanager;

public record GameInstance(String id, String name, String mcVersion, String loader, String heroProfileId,
                           long createdAt, long updatedAt, long sizeBytes) {}
