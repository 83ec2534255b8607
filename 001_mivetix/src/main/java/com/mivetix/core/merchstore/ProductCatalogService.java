/*
 * Holds the product catalog in memory, keyed by random id. It supports lookup by id,
 * case-insensitive substring search over name and description, and case-insensitive filtering by
 * category. An update replaces the whole Product record under its id.
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProductCatalogService {

    private static final Logger log = LoggerFactory.getLogger(ProductCatalogService.class);

    private final Map<String, Product> products = new ConcurrentHashMap<>();

    /**
     * New products start active; the stock argument is kept only on the Product record.
     */
    public Product addProduct(String name, String description, double price, String category, int stock) {
        String productId = UUID.randomUUID().toString();
        Product product = new Product(productId, name, description, price, category, stock, true);
        products.put(productId, product);
        log.info("Product added: {} ({})", name, productId);
        return product;
    }

    public Product getProduct(String productId) {
        return products.get(productId);
    }

    /**
     * Acts as an upsert: an id not yet in the catalog is added under that id instead of being
     * rejected.
     */
    public Product updateProduct(String productId, String name, String description, double price,
                                 String category, int stock, boolean active) {
        Product product = new Product(productId, name, description, price, category, stock, active);
        products.put(productId, product);
        log.info("Product updated: {}", productId);
        return product;
    }

    public boolean deleteProduct(String productId) {
        Product removed = products.remove(productId);
        if (removed != null) {
            log.info("Product deleted: {}", productId);
            return true;
        }
        return false;
    }

    /**
     * Matching is a substring test on lower-cased text, so "Shirt" matches "T-shirt"; an empty
     * query matches every product.
     */
    public List<Product> search(String query) {
        String lower = query.toLowerCase();
        return products.values().stream()
                .filter(p -> p.name().toLowerCase().contains(lower) ||
                             p.description().toLowerCase().contains(lower))
                .collect(Collectors.toList());
    }

    /**
     * Inactive products are not filtered out here or in search.
     */
    public List<Product> getByCategory(String category) {
        return products.values().stream()
                .filter(p -> p.category().equalsIgnoreCase(category))
                .collect(Collectors.toList());
    }

    /**
     * The count includes inactive products.
     */
    public int count() {
        return products.size();
    }
}
