/*
 * Stores orders in memory by generated id and keeps, for each user, that user's order ids in
 * creation order. Status changes and cancellation rebuild the Order with only the status changed
 * and store it under the same id, so the per-user index never needs updating. Statuses are plain
 * strings, and new orders start as "created".
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderService {

    private static final Logger log = LoggerFactory.getLogger(OrderService.class);

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /**
     * The per-user lists are CopyOnWriteArrayList, so appends and the iteration in getUserOrders
     * can run at the same time.
     */
    private final Map<String, List<String>> userOrders = new ConcurrentHashMap<>();

    public Order createOrder(String userId, List<CartItem> items, double total, String paymentMethod) {
        String orderId = UUID.randomUUID().toString();
        Order order = new Order(orderId, userId, items, total, "created", paymentMethod, Instant.now());
        orders.put(orderId, order);
        // computeIfAbsent creates the list atomically the first time a user orders; later orders
        // only append their id.
        userOrders.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(orderId);
        log.info("Order created: {} for user {} total {}", orderId, userId, total);
        return order;
    }

    public Order getOrder(String orderId) {
        return orders.get(orderId);
    }

    /**
     * Each id is resolved through orders at call time, so the result shows each order's latest
     * status; an unknown user gives an empty list.
     */
    public List<Order> getUserOrders(String userId) {
        return userOrders.getOrDefault(userId, List.of()).stream()
                .map(orders::get).toList();
    }

    /**
     * Any status string is accepted with no check of the current status; an unknown id returns
     * null.
     */
    public Order updateOrderStatus(String orderId, String status) {
        Order existing = orders.get(orderId);
        if (existing == null) return null;
        Order updated = new Order(orderId, existing.userId(), existing.items(), existing.total(),
                status, existing.paymentMethod(), existing.createdAt());
        orders.put(orderId, updated);
        log.info("Order {} status updated to {}", orderId, status);
        return updated;
    }

    public boolean cancelOrder(String orderId) {
        Order existing = orders.get(orderId);
        // Only "shipped" and "delivered" block cancellation. Any other status, including one
        // already "cancelled", is overwritten with "cancelled" and the call returns true.
        if (existing == null || "shipped".equals(existing.status()) || "delivered".equals(existing.status())) {
            return false;
        }
        Order updated = new Order(orderId, existing.userId(), existing.items(), existing.total(),
                "cancelled", existing.paymentMethod(), existing.createdAt());
        orders.put(orderId, updated);
        log.info("Order {} cancelled", orderId);
        return true;
    }
}
