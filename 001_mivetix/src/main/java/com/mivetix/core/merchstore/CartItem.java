/*
 * A product in a cart, with its name, price and quantity.
 */
package com.mivetix.core.merchstore;

public record CartItem(String productId, String name, double price, int quantity) {}
