/*
 * Coordinates the store. It reads the catalog for browsing, keeps one cart per user, turns a cart
 * into an order at checkout, records return requests, and passes coupon use through to the
 * discount engine. Every catalog read counts a product view, and orders, returns and failed
 * checkouts or returns are also counted in the diagnostics object. Each change replaces the user's
 * whole cart. Checkout removes the cart before creating the order, so a cart becomes an order at
 * most once.
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MerchStoreManager {

    private static final Logger log = LoggerFactory.getLogger(MerchStoreManager.class);

    private final ProductCatalogService catalogService;
    private final InventoryService inventoryService;
    private final OrderService orderService;
    private final DiscountEngine discountEngine;
    private final MerchStoreDiagnostics diagnostics;

    /**
     * One cart per user id; each value holds a copied, unmodifiable item list and its precomputed
     * total.
     */
    private final Map<String, Cart> carts = new ConcurrentHashMap<>();
    /**
     * Keyed by generated return id.
     */
    private final Map<String, ReturnRequest> returns = new ConcurrentHashMap<>();

    public MerchStoreManager(ProductCatalogService catalogService,
                             InventoryService inventoryService,
                             OrderService orderService,
                             DiscountEngine discountEngine,
                             MerchStoreDiagnostics diagnostics) {
        this.catalogService = catalogService;
        this.inventoryService = inventoryService;
        this.orderService = orderService;
        this.discountEngine = discountEngine;
        this.diagnostics = diagnostics;
    }

    public ProductCatalogService getCatalogService() {
        return catalogService;
    }

    public List<Product> getProducts(String category) {
        diagnostics.recordProductView();
        return catalogService.getByCategory(category);
    }

    public Product getProduct(String productId) {
        diagnostics.recordProductView();
        return catalogService.getProduct(productId);
    }

    /**
     * A quantity of zero or below, or an unknown product, is ignored with no counter and no log.
     */
    public void addToCart(String userId, String productId, int quantity) {
        if (quantity <= 0) return;
        Product product = catalogService.getProduct(productId);
        if (product == null) return;

        // ConcurrentHashMap.compute runs this whole merge atomically for the user key, so two
        // concurrent adds for the same user build on each other instead of one replacing the
        // other.
        carts.compute(userId, (key, existing) -> {
        List<CartItem> items;
        if (existing != null) {
            items = new ArrayList<>(existing.items());
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                CartItem item = items.get(i);
                // A matching line gets its quantity increased and its name and price refreshed
                // from the current catalog entry; other lines keep the price they had when added.
                if (item.productId().equals(productId)) {
                    items.set(i, new CartItem(productId, product.name(), product.price(), item.quantity() + quantity));
                    found = true;
                    break;
                }
            }
            if (!found) {
                items.add(new CartItem(productId, product.name(), product.price(), quantity));
            }
        } else {
            items = new ArrayList<>();
            items.add(new CartItem(productId, product.name(), product.price(), quantity));
        }

        // The total is recomputed from all lines on every add, e.g. 2 × 12.50 plus 1 × 5.00 gives
        // 30.00; each add also gives the cart a fresh random id.
        double total = items.stream().mapToDouble(i -> i.price() * i.quantity()).sum();
        return new Cart(UUID.randomUUID().toString(), userId, List.copyOf(items), total);
        });
        log.info("Added to cart: user {} product {} qty {}", userId, productId, quantity);
    }

    public Cart getCart(String userId) {
        return carts.get(userId);
    }

    public Order checkout(String userId, String paymentMethod) {
        // Removing the cart first means a second checkout for the same user finds no cart. A
        // missing or empty cart counts as an error and returns null.
        Cart cart = carts.remove(userId);
        if (cart == null || cart.items().isEmpty()) {
            diagnostics.recordError();
            return null;
        }

        // The order is created with the cart's stored total; applyDiscount is a separate call and
        // is not applied to the cart here.
        Order order = orderService.createOrder(userId, cart.items(), cart.total(), paymentMethod);
        diagnostics.recordOrder();
        log.info("Checkout complete for user {} order {} total {}", userId, order.orderId(), order.total());
        return order;
    }

    public Order getOrder(String orderId) {
        return orderService.getOrder(orderId);
    }

    public ReturnRequest requestReturn(String orderId, String reason) {
        Order order = orderService.getOrder(orderId);
        if (order == null) {
            // An unknown order id counts an error and returns null without storing anything.
            diagnostics.recordError();
            return null;
        }
        String returnId = UUID.randomUUID().toString();
        // New requests start as "pending" with the current time, and the last field is null.
        ReturnRequest req = new ReturnRequest(returnId, orderId, reason, "pending", Instant.now(), null);
        returns.put(returnId, req);
        diagnostics.recordReturn();
        log.info("Return requested for order {} reason {}", orderId, reason);
        return req;
    }

    public DiscountResult applyDiscount(String code, double amount) {
        return discountEngine.applyCoupon(code, amount);
    }
}
