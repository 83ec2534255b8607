/*
 * A user's cart: its items and a total held as a double.
 */
package com.mivetix.core.merchstore;

import java.util.List;

public record Cart(String cartId, String userId, List<CartItem> items, double total) {}
