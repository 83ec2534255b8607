/*
 * A store item with its category, a price held as a double and an image reference.
 */
package com.mivetix.core.ioscompanion;

public record StoreItem(String id, String name, String category, double price, String image) {
}
