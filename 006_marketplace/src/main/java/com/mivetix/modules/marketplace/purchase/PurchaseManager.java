package com.mivetix.modules.marketplace.purchase;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Manages cart, checkout, purchase history, refund requests, gifts, and discount codes.
 *
 * <p>Operates in-memory; payment goes through {@link PaymentStandIn}, which answers unpaid.</p>
 *
 * <p>Not thread-safe — concurrent access requires external sync.</p>
 */
public final class PurchaseManager {
    private final Map<String, CartItem> cartItems = new LinkedHashMap<>();
    private final Map<String, PurchaseOrder> purchaseHistory = new LinkedHashMap<>();
    private final Map<String, Double> discountCodes = new LinkedHashMap<>();
    private final String userId;
    /** Package-private so that a test alone can swap in a paying stand-in. */
    PaymentStandIn payment = new PaymentStandIn();

    /**
     * A purchase order record.
     */
    public static final class PurchaseOrder {
        private final String id;
        private final String itemId;
        private final String itemName;
        private final double price;
        private final String currency;
        private final PurchaseStatus status;
        private final Instant purchased;
        private final String userId;
        private final String transactionId;

        private PurchaseOrder(Builder builder) {
            this.id = Objects.requireNonNull(builder.id, "id");
            this.itemId = Objects.requireNonNull(builder.itemId, "itemId");
            this.itemName = Objects.requireNonNullElse(builder.itemName, "");
            this.price = builder.price;
            this.currency = Objects.requireNonNullElse(builder.currency, "USD");
            this.status = Objects.requireNonNullElse(builder.status, PurchaseStatus.PENDING);
            this.purchased = Objects.requireNonNullElse(builder.purchased, Instant.now());
            this.userId = Objects.requireNonNullElse(builder.userId, "");
            this.transactionId = Objects.requireNonNullElse(builder.transactionId, UUID.randomUUID().toString());
        }

        public String id() { return id; }
        public String itemId() { return itemId; }
        public String itemName() { return itemName; }
        public double price() { return price; }
        public String currency() { return currency; }
        public PurchaseStatus status() { return status; }
        public Instant purchased() { return purchased; }
        public String userId() { return userId; }
        public String transactionId() { return transactionId; }

        /** Creates a copy with updated status. */
        public PurchaseOrder withStatus(PurchaseStatus status) {
            return new Builder(this).status(status).build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PurchaseOrder that)) return false;
            return id.equals(that.id);
        }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() {
            return "Order#" + id.substring(0, Math.min(8, id.length()))
                    + " " + itemName + " " + currency + price;
        }

        /** Builder for PurchaseOrder. */
        public static final class Builder {
            private String id;
            private String itemId;
            private String itemName;
            private double price;
            private String currency;
            private PurchaseStatus status;
            private Instant purchased;
            private String userId;
            private String transactionId;

            public Builder() {}

            public Builder(PurchaseOrder source) {
                this.id = source.id;
                this.itemId = source.itemId;
                this.itemName = source.itemName;
                this.price = source.price;
                this.currency = source.currency;
                this.status = source.status;
                this.purchased = source.purchased;
                this.userId = source.userId;
                this.transactionId = source.transactionId;
            }

            public Builder id(String id) { this.id = id; return this; }
            public Builder itemId(String itemId) { this.itemId = itemId; return this; }
            public Builder itemName(String name) { this.itemName = name; return this; }
            public Builder price(double price) { this.price = price; return this; }
            public Builder currency(String currency) { this.currency = currency; return this; }
            public Builder status(PurchaseStatus status) { this.status = status; return this; }
            public Builder purchased(Instant purchased) { this.purchased = purchased; return this; }
            public Builder userId(String userId) { this.userId = userId; return this; }
            public Builder transactionId(String txnId) { this.transactionId = txnId; return this; }

            public PurchaseOrder build() {
                return new PurchaseOrder(this);
            }
        }
    }

    /** Purchase status. */
    public enum PurchaseStatus {
        PENDING, COMPLETED, FAILED, REFUNDED, CANCELLED
    }

    /**
     * A cart item.
     */
    public record CartItem(String itemId, double price) {
        public CartItem {
            Objects.requireNonNull(itemId, "itemId");
            if (price < 0) throw new IllegalArgumentException("Price cannot be negative: " + price);
        }
    }

    /**
     * A shopping cart.
     */
    public record Cart(List<CartItem> items, double totalPrice) {
        public Cart {
            items = items == null ? Collections.emptyList() : List.copyOf(items);
        }

        public boolean isEmpty() { return items.isEmpty(); }
        public int itemCount() { return items.size(); }
    }

    public PurchaseManager(String userId) {
        this.userId = Objects.requireNonNullElse(userId, "anonymous");
        // Seed some discount codes
        initDiscountCodes();
    }

    private void initDiscountCodes() {
        discountCodes.put("SAVE10", 10.0);
        discountCodes.put("HERO20", 20.0);
        discountCodes.put("NEWUSER", 30.0);
        discountCodes.put("VIP15", 15.0);
    }

    /**
     * Adds an item to the cart.
     *
     * @param itemId the item to add
     * @param price the item price
     * @return true if added successfully
     */
    public boolean addToCart(String itemId, double price) {
        if (itemId == null || itemId.isBlank() || price < 0) {
            return false;
        }
        if (cartItems.containsKey(itemId)) {
            // Replace with new price
            cartItems.put(itemId, new CartItem(itemId, price));
        } else {
            cartItems.put(itemId, new CartItem(itemId, price));
        }
        return true;
    }

    /**
     * Removes an item from the cart.
     *
     * @param itemId the item to remove
     * @return true if the item was present and removed
     */
    public boolean removeFromCart(String itemId) {
        return cartItems.remove(itemId) != null;
    }

    /**
     * Gets the current cart contents.
     *
     * @return the cart with all items and total price
     */
    public Cart getCart() {
        List<CartItem> items = List.copyOf(cartItems.values());
        double total = items.stream().mapToDouble(CartItem::price).sum();
        return new Cart(items, Math.round(total * 100.0) / 100.0);
    }

    /**
     * Performs checkout of all items in the cart.
     *
     * @return the resulting purchase order (FAILED if the cart is empty or payment fails)
     */
    public PurchaseOrder checkout() {
        Cart cart = getCart();
        if (cart.isEmpty()) {
            PurchaseOrder empty = new PurchaseOrder.Builder()
                    .id(UUID.randomUUID().toString())
                    .itemId("")
                    .itemName("Empty Cart")
                    .price(0.0)
                    .status(PurchaseStatus.FAILED)
                    .userId(userId)
                    .build();
            purchaseHistory.put(empty.id(), empty);
            return empty;
        }

        String orderId = UUID.randomUUID().toString();
        String txnId = "TXN-" + UUID.randomUUID().toString().substring(0, 12).toUpperCase();
        double total = cart.totalPrice();

        boolean paymentSuccess = simulatePayment(total);

        PurchaseStatus status = paymentSuccess ? PurchaseStatus.COMPLETED : PurchaseStatus.FAILED;
        List<CartItem> items = cart.items();
        String itemName = items.size() == 1 ? items.get(0).itemId() : items.size() + " items";
        String itemId = items.stream().map(CartItem::itemId).collect(Collectors.joining(","));

        PurchaseOrder order = new PurchaseOrder.Builder()
                .id(orderId)
                .itemId(itemId)
                .itemName(itemName)
                .price(total)
                .currency("USD")
                .status(status)
                .purchased(Instant.now())
                .userId(userId)
                .transactionId(txnId)
                .build();

        purchaseHistory.put(orderId, order);

        if (paymentSuccess) {
            cartItems.clear();
        }

        return order;
    }

    /**
     * Gets the full purchase history.
     *
     * @return unmodifiable list of purchase orders, in the order they were placed
     */
    public List<PurchaseOrder> getPurchaseHistory() {
        return List.copyOf(purchaseHistory.values());
    }

    /**
     * Requests a refund for a specific order.
     *
     * @param orderId the order to refund
     * @return the updated PurchaseOrder with REFUNDED status, the unchanged order if it was not
     *         completed, or null if not found
     */
    public PurchaseOrder requestRefund(String orderId) {
        PurchaseOrder order = purchaseHistory.get(orderId);
        if (order == null) return null;
        if (order.status() != PurchaseStatus.COMPLETED) {
            // Can only refund completed orders
            return order;
        }
        PurchaseOrder refunded = order.withStatus(PurchaseStatus.REFUNDED);
        purchaseHistory.put(orderId, refunded);
        return refunded;
    }

    /**
     * Applies a discount code and returns the effective discount percentage.
     *
     * @param code the discount code
     * @return the discount percentage (e.g., 20.0 for 20%), or 0.0 if code is invalid
     */
    public double applyDiscountCode(String code) {
        if (code == null || code.isBlank()) {
            return 0.0;
        }
        return discountCodes.getOrDefault(code.toUpperCase(), 0.0);
    }

    /**
     * Creates a gift order for the recipient, completed once the payment goes through and FAILED
     * otherwise.
     *
     * @param itemId the item to gift
     * @param price the gift price
     * @param recipientUserId the recipient's user ID
     * @return the gift order, or null if the input is invalid
     */
    public PurchaseOrder giftPurchase(String itemId, double price, String recipientUserId) {
        if (itemId == null || itemId.isBlank() || recipientUserId == null || recipientUserId.isBlank()) {
            return null;
        }
        if (price < 0) {
            return null;
        }

        String orderId = UUID.randomUUID().toString();
        String txnId = "GIFT-" + UUID.randomUUID().toString().substring(0, 12).toUpperCase();

        PurchaseOrder order = new PurchaseOrder.Builder()
                .id(orderId)
                .itemId(itemId)
                .itemName("Gift: " + itemId + " -> " + recipientUserId)
                .price(price)
                .currency("USD")
                .status(simulatePayment(price) ? PurchaseStatus.COMPLETED : PurchaseStatus.FAILED)
                .purchased(Instant.now())
                .userId(recipientUserId)
                .transactionId(txnId)
                .build();

        purchaseHistory.put(orderId, order);
        return order;
    }

    /**
     * Generates a human-readable receipt for an order.
     *
     * @param orderId the order ID
     * @return formatted receipt string
     */
    public String getTransactionReceipt(String orderId) {
        PurchaseOrder order = purchaseHistory.get(orderId);
        if (order == null) {
            return "Receipt not found for order: " + orderId;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("========================================\n");
        sb.append("          PURCHASE RECEIPT              \n");
        sb.append("========================================\n");
        sb.append("Order ID:      ").append(order.id()).append("\n");
        sb.append("Transaction:   ").append(order.transactionId()).append("\n");
        sb.append("Item:          ").append(order.itemName()).append("\n");
        sb.append("Price:         ").append(order.currency()).append(" ")
           .append(String.format("%.2f", order.price())).append("\n");
        sb.append("Status:        ").append(order.status()).append("\n");
        sb.append("Date:          ").append(order.purchased()).append("\n");
        sb.append("User ID:       ").append(order.userId()).append("\n");
        sb.append("========================================\n");
        return sb.toString();
    }

    /**
     * Gets an order by ID.
     *
     * @param orderId the order ID
     * @return the order, or null if not found
     */
    public PurchaseOrder getOrder(String orderId) {
        return purchaseHistory.get(orderId);
    }

    /**
     * Checks if a discount code exists and is valid.
     *
     * @param code the code to check
     * @return true if the code is valid
     */
    public boolean hasDiscountCode(String code) {
        return discountCodes.containsKey(code != null ? code.toUpperCase() : "");
    }

    /**
     * Gets all available discount codes and their percentages.
     *
     * @return unmodifiable map of code → percentage
     */
    public Map<String, Double> getAvailableDiscountCodes() {
        return Collections.unmodifiableMap(discountCodes);
    }

    /**
     * Charges a positive amount through the payment stand-in.
     */
    private boolean simulatePayment(double amount) {
        return amount > 0 && payment.charge(amount);
    }
}
