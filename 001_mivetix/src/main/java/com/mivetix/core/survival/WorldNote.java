/*
 * A note pinned to x, y, z coordinates in a world, with a category.
 */
package com.mivetix.core.survival;

import java.time.Instant;

public record WorldNote(String noteId, String worldId, String title, String content, String category,
                        double x, double y, double z, Instant created) {
}
