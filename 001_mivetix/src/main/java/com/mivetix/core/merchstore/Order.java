/*
 * A placed order: its items, total, status, payment method and creation instant.
 */
package com.mivetix.core.merchstore;

import java.time.Instant;
import java.util.List;

public record Order(String orderId, String userId, List<CartItem> items, double total, String status,
                    String paymentMethod, Instant createdAt) {}
