/*
 * Keeps a creator's products and per-product analytics in two insertion-ordered maps keyed by
 * product id. Products are immutable values: each change builds a new CreatorProduct through its
 * Builder and replaces the map entry. publishProduct assigns an id when blank, stamps the publish
 * time, forces REVIEW status and seeds empty analytics; recordDownload, recordRating and
 * recordView then change counts. getAnalytics, recordRating and recordView copy the product's
 * downloads and revenue into its analytics entry, while getRevenueReport and getCreatorDashboard
 * summarize all products.
 */
package com.mivetix.modules.marketplace.creator;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Creator portal for marketplace creators.
 *
 * Provides creators with the ability to publish and manage their products,
 * view analytics and track revenue.
 */
public final class CreatorPortal {

    /**
     * The portal itself sets REVIEW on publish and DRAFT on unpublish; PUBLISHED and SUSPENDED
     * arrive only through updateProduct or withStatus.
     */
    public enum ProductStatus {
        DRAFT,
        REVIEW,
        PUBLISHED,
        SUSPENDED
    }

    /**
     * Normalizes on construction: id and name are required, null type, version, description and
     * status get defaults, negative price, downloads, reviews and revenue become zero, and
     * published may stay null for products not yet published.
     */
    public static final class CreatorProduct {
        private final String id;
        private final String name;
        private final String type;
        private final String version;
        private final String description;
        private final double price;
        private final Instant published;
        private final long downloads;
        private final double rating;
        private final int reviews;
        private final double revenue;
        private final ProductStatus status;

        private CreatorProduct(Builder builder) {
            this.id = Objects.requireNonNull(builder.id, "id");
            this.name = Objects.requireNonNull(builder.name, "name");
            this.type = Objects.requireNonNullElse(builder.type, "cosmetic");
            this.version = Objects.requireNonNullElse(builder.version, "1.0.0");
            this.description = Objects.requireNonNullElse(builder.description, "");
            this.price = Math.max(0.0, builder.price);
            this.published = builder.published;
            this.downloads = Math.max(0, builder.downloads);
            // Rating is clamped to the 0 to 5 star range, so 7.2 is stored as 5.0 and -1 as 0.0.
            this.rating = Math.clamp(builder.rating, 0.0, 5.0);
            this.reviews = Math.max(0, builder.reviews);
            this.revenue = Math.max(0.0, builder.revenue);
            this.status = Objects.requireNonNullElse(builder.status, ProductStatus.DRAFT);
        }

        public String id() { return id; }
        public String name() { return name; }
        public String type() { return type; }
        public String version() { return version; }
        public String description() { return description; }
        public double price() { return price; }
        public Instant published() { return published; }
        public long downloads() { return downloads; }
        public double rating() { return rating; }
        public int reviews() { return reviews; }
        public double revenue() { return revenue; }
        public ProductStatus status() { return status; }

        /**
         * Each with-method copies every field into a builder and rebuilds, so the constructor's
         * normalization applies again; withPrice(-1) yields a price of 0.
         */
        public CreatorProduct withStatus(ProductStatus status) {
            return new Builder(this).status(status).build();
        }

        public CreatorProduct withPrice(double price) {
            return new Builder(this).price(price).build();
        }

        public CreatorProduct withDescription(String description) {
            return new Builder(this).description(description).build();
        }

        public CreatorProduct withVersion(String version) {
            return new Builder(this).version(version).build();
        }

        public CreatorProduct withDownloads(long downloads) {
            return new Builder(this).downloads(downloads).build();
        }

        public CreatorProduct withRevenue(double revenue) {
            return new Builder(this).revenue(revenue).build();
        }

        public CreatorProduct withRating(double rating, int reviews) {
            return new Builder(this).rating(rating).reviews(reviews).build();
        }

        /**
         * Equality and hash use only the id, so an old and an updated copy of the same product
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CreatorProduct that)) return false;
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name + " v" + version + " [" + status + "]";
        }

        /**
         * A builder made with the no-argument constructor starts with null and zero fields; build
         * then throws NullPointerException unless id and name are set.
         */
        public static final class Builder {
            private String id;
            private String name;
            private String type;
            private String version;
            private String description;
            private double price;
            private Instant published;
            private long downloads;
            private double rating;
            private int reviews;
            private double revenue;
            private ProductStatus status;

            public Builder() {}

            /**
             * Copies every field, including published and status, so a rebuilt product keeps its
             * timestamp unless one of the setters changes it.
             */
            public Builder(CreatorProduct source) {
                this.id = source.id;
                this.name = source.name;
                this.type = source.type;
                this.version = source.version;
                this.description = source.description;
                this.price = source.price;
                this.published = source.published;
                this.downloads = source.downloads;
                this.rating = source.rating;
                this.reviews = source.reviews;
                this.revenue = source.revenue;
                this.status = source.status;
            }

            public Builder id(String id) { this.id = id; return this; }
            public Builder name(String name) { this.name = name; return this; }
            public Builder type(String type) { this.type = type; return this; }
            public Builder version(String version) { this.version = version; return this; }
            public Builder description(String desc) { this.description = desc; return this; }
            public Builder price(double price) { this.price = price; return this; }
            public Builder published(Instant published) { this.published = published; return this; }
            public Builder downloads(long downloads) { this.downloads = downloads; return this; }
            public Builder rating(double rating) { this.rating = rating; return this; }
            public Builder reviews(int reviews) { this.reviews = reviews; return this; }
            public Builder revenue(double revenue) { this.revenue = revenue; return this; }
            public Builder status(ProductStatus status) { this.status = status; return this; }

            public CreatorProduct build() {
                return new CreatorProduct(this);
            }
        }
    }

    /**
     * Ratings map a star value to how many times it was given; the compact constructor floors
     * counts at zero and stores an unmodifiable copy of ratings, or an empty map for null.
     */
    public record CreatorAnalytics(
        String productId,
        long views,
        long downloads,
        double revenue,
        Map<Integer, Integer> ratings,
        double trend
    ) {
        public CreatorAnalytics {
            Objects.requireNonNull(productId, "productId");
            views = Math.max(0, views);
            downloads = Math.max(0, downloads);
            revenue = Math.max(0.0, revenue);
            ratings = ratings == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(ratings));
        }

        /**
         * Weights each star value by its count and rounds to one decimal: {5:2, 3:1} gives 13 / 3
         * = 4.333, rounded to 4.3. No ratings, or only zero counts, give 0.0.
         */
        public double averageRating() {
            if (ratings.isEmpty()) return 0.0;
            double totalScore = 0.0;
            int totalCount = 0;
            for (var entry : ratings.entrySet()) {
                totalScore += entry.getKey() * entry.getValue();
                totalCount += entry.getValue();
            }
            if (totalCount == 0) return 0.0;
            return Math.round((totalScore / totalCount) * 10.0) / 10.0;
        }
    }

    public record CreatorDashboard(
        int totalProducts,
        long totalDownloads,
        double totalRevenue,
        double avgRating,
        CreatorProduct topProduct
    ) {
        /**
         * Floors totals at zero and clamps the average to 0 to 5; topProduct may be null when
         * there are no products.
         */
        public CreatorDashboard {
            totalProducts = Math.max(0, totalProducts);
            totalDownloads = Math.max(0, totalDownloads);
            totalRevenue = Math.max(0.0, totalRevenue);
            avgRating = Math.clamp(avgRating, 0.0, 5.0);
        }
    }

    /**
     * LinkedHashMap keeps first-insertion order, and replacing an existing id keeps its position,
     * so reports list products in the order they were first published.
     */
    private final Map<String, CreatorProduct> products;
    private final Map<String, CreatorAnalytics> analytics;

    public CreatorPortal() {
        this.products = new LinkedHashMap<>();
        this.analytics = new LinkedHashMap<>();
    }

    /**
     * The constructor already rejects a null id, so only a blank id such as "" or "  " is replaced
     * by a random UUID. Publishing an existing id again replaces the product and resets its time,
     * while computeIfAbsent keeps its existing analytics.
     */
    public CreatorProduct publishProduct(CreatorProduct product) {
        Objects.requireNonNull(product, "product");

        String id = product.id();
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }

        var toPublish = new CreatorProduct.Builder(product)
            .id(id)
            .status(ProductStatus.REVIEW)
            .published(Instant.now())
            .build();

        products.put(id, toPublish);
        analytics.computeIfAbsent(
            id,
            k -> new CreatorAnalytics(k, 0, 0, 0.0, new LinkedHashMap<>(), 0.0)
        );

        return toPublish;
    }

    public CreatorProduct updateProduct(String id, CreatorProduct updates) {
        CreatorProduct existing = products.get(id);
        if (existing == null) return null;

        // Returns null for an unknown id and the unchanged product when there is nothing to apply.
        if (updates == null) return existing;

        // Because updates is a built product, fields left unset on its builder arrive as
        // constructor defaults (type "cosmetic", version "1.0.0", empty description, status DRAFT,
        // numbers 0). Those defaults count as unset and keep the existing values. Id and published
        // are never taken from updates.
        var builder = new CreatorProduct.Builder(existing);
        if (updates.name() != null && !updates.name().isBlank()) builder.name(updates.name());
        // Because defaults count as unset, a price of 0, the type "cosmetic", version "1.0.0" or
        // status DRAFT cannot be applied through this method; unpublishProduct is the path back to
        // DRAFT.
        if (updates.type() != null && !updates.type().isBlank() && !updates.type().equals("cosmetic")) builder.type(updates.type());
        if (updates.version() != null && !updates.version().isBlank() && !updates.version().equals("1.0.0")) builder.version(updates.version());
        // No null check is needed because the constructor turns a null description into "".
        if (!updates.description().isEmpty()) builder.description(updates.description());
        if (updates.price() != 0) builder.price(updates.price());
        if (updates.status() != ProductStatus.DRAFT) builder.status(updates.status());
        if (updates.downloads() != 0) builder.downloads(updates.downloads());
        if (updates.revenue() != 0) builder.revenue(updates.revenue());
        // Rating and reviews are taken together, so an update with rating 0 and 3 reviews still
        // sets both.
        if (updates.rating() != 0 || updates.reviews() != 0) {
            builder.rating(updates.rating());
            builder.reviews(updates.reviews());
        }

        CreatorProduct updated = builder.build();
        products.put(id, updated);
        return updated;
    }

    /**
     * Sets DRAFT whatever the current status and leaves analytics alone; false only when the id is
     * unknown.
     */
    public boolean unpublishProduct(String id) {
        CreatorProduct product = products.get(id);
        if (product == null) return false;

        products.put(id, product.withStatus(ProductStatus.DRAFT));
        return true;
    }

    /**
     * Returns an immutable snapshot, so later changes to the portal do not show in a list already
     * handed out.
     */
    public List<CreatorProduct> getProducts() {
        return List.copyOf(products.values());
    }

    public List<CreatorProduct> getProducts(ProductStatus status) {
        return products.values().stream()
            .filter(p -> p.status() == status)
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * An unknown id gets a zero record that is not stored. A known product has its downloads,
     * revenue and trend copied from the product and the synced record stored, keeping views and
     * ratings.
     */
    public CreatorAnalytics getAnalytics(String productId) {
        CreatorAnalytics a = analytics.get(productId);
        if (a == null) {
            return new CreatorAnalytics(productId, 0, 0, 0.0, new LinkedHashMap<>(), 0.0);
        }

        CreatorProduct product = products.get(productId);
        if (product != null) {
            Map<Integer, Integer> updatedRatings = new LinkedHashMap<>(a.ratings);
            var synced = new CreatorAnalytics(
                productId,
                a.views,
                product.downloads(),
                product.revenue(),
                updatedRatings,
                computeTrend(product)
            );
            analytics.put(productId, synced);
            return synced;
        }

        return a;
    }

    /**
     * Lists each product in publish order and adds up revenue and downloads; with no products only
     * a one-line message is returned.
     */
    public String getRevenueReport() {
        List<CreatorProduct> productList = getProducts();
        if (productList.isEmpty()) {
            return "No products published. No revenue to report.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("========================================\n");
        sb.append("          REVENUE REPORT                \n");
        sb.append("========================================\n\n");

        double totalRevenue = 0.0;
        long totalDownloads = 0;

        for (CreatorProduct p : productList) {
            // Prints at most the first 8 characters of the id followed by "..."; Math.min keeps a
            // shorter id such as "abc" from going out of range.
            sb.append("Product: ").append(p.name()).append(" (").append(p.id(), 0, Math.min(8, p.id().length())).append("...)\n");
            sb.append("  Version:   ").append(p.version()).append("\n");
            sb.append("  Downloads: ").append(p.downloads()).append("\n");
            sb.append("  Price:     $").append(String.format("%.2f", p.price())).append("\n");
            sb.append("  Revenue:   $").append(String.format("%.2f", p.revenue())).append("\n");
            sb.append("  Status:    ").append(p.status()).append("\n\n");
            totalRevenue += p.revenue();
            totalDownloads += p.downloads();
        }

        sb.append("----------------------------------------\n");
        sb.append("Total Revenue:   $").append(String.format("%.2f", totalRevenue)).append("\n");
        sb.append("Total Downloads: ").append(totalDownloads).append("\n");
        sb.append("Total Products:  ").append(productList.size()).append("\n");
        sb.append("========================================\n");

        return sb.toString();
    }

    /**
     * Unknown ids give an empty map; the record's ratings are already an unmodifiable copy.
     */
    public Map<Integer, Integer> getRatingDistribution(String productId) {
        CreatorAnalytics a = analytics.get(productId);
        if (a == null) return Collections.emptyMap();
        return Collections.unmodifiableMap(a.ratings());
    }

    /**
     * With no products every total is zero and topProduct is null.
     */
    public CreatorDashboard getCreatorDashboard() {
        List<CreatorProduct> productList = getProducts();

        int totalProducts = productList.size();
        long totalDownloads = productList.stream().mapToLong(CreatorProduct::downloads).sum();
        double totalRevenue = productList.stream().mapToDouble(CreatorProduct::revenue).sum();
        // Averages the ratings of products that have reviews without weighting by review count:
        // 4.0 from 10 reviews and 2.0 from 1 review give 3.0.
        double avgRating = productList.stream()
            .filter(p -> p.reviews() > 0)
            .mapToDouble(CreatorProduct::rating)
            .average()
            .orElse(0.0);

        // Highest revenue wins; on a tie Stream.max keeps the earlier product in publish order.
        CreatorProduct topProduct = productList.stream()
            .max((a, b) -> Double.compare(a.revenue(), b.revenue()))
            .orElse(null);

        return new CreatorDashboard(
            totalProducts,
            totalDownloads,
            totalRevenue,
            avgRating,
            topProduct
        );
    }

    /**
     * Adds one download and one sale at the current price: price 2.50 with 4 downloads and 10.00
     * revenue becomes 5 downloads and 12.50. The analytics entry is not touched here and catches
     * up on the next getAnalytics, recordView or recordRating.
     */
    public boolean recordDownload(String productId) {
        CreatorProduct product = products.get(productId);
        if (product == null) return false;

        CreatorProduct updated = product
            .withDownloads(product.downloads() + 1)
            .withRevenue(product.revenue() + product.price());

        products.put(productId, updated);
        return true;
    }

    /**
     * Only whole stars from 1 to 5 are accepted. The average is rebuilt from the full histogram:
     * an existing {4:1} plus a 5 gives 9 / 2 = 4.5 with 2 reviews, stored on the product.
     */
    public boolean recordRating(String productId, int rating) {
        if (rating < 1 || rating > 5) return false;

        CreatorProduct product = products.get(productId);
        if (product == null) return false;

        CreatorAnalytics a = analytics.get(productId);
        Map<Integer, Integer> updatedRatings = new LinkedHashMap<>();
        if (a != null) updatedRatings.putAll(a.ratings());
        updatedRatings.merge(rating, 1, Integer::sum);

        double newAvg = 0.0;
        int totalCount = 0;
        double totalScore = 0.0;
        for (var entry : updatedRatings.entrySet()) {
            totalScore += entry.getKey() * entry.getValue();
            totalCount += entry.getValue();
        }
        if (totalCount > 0) {
            newAvg = Math.round((totalScore / totalCount) * 10.0) / 10.0;
        }

        CreatorProduct updated = product.withRating(newAvg, totalCount);
        products.put(productId, updated);

        // Downloads and revenue come from the product as it was before the rating, which rating
        // does not change; the trend is carried over rather than recomputed.
        CreatorAnalytics newAnalytics = new CreatorAnalytics(
            productId,
            a != null ? a.views() : 0,
            product.downloads(),
            product.revenue(),
            updatedRatings,
            a != null ? a.trend() : 0.0
        );
        analytics.put(productId, newAnalytics);
        return true;
    }

    /**
     * Adds one view and recomputes the trend from the product's current downloads, revenue and
     * rating.
     */
    public boolean recordView(String productId) {
        CreatorProduct product = products.get(productId);
        if (product == null) return false;

        CreatorAnalytics a = analytics.get(productId);
        var updated = new CreatorAnalytics(
            productId,
            (a != null ? a.views() : 0) + 1,
            product.downloads(),
            product.revenue(),
            a != null ? a.ratings() : Collections.emptyMap(),
            computeTrend(product)
        );
        analytics.put(productId, updated);
        return true;
    }

    /**
     * Mixes revenue per download, capped at 10, with the star rating out of 5, weighted 0.6 and
     * 0.4 and rounded to two decimals. Revenue 30 over 10 downloads gives 0.3, rating 4.5 gives
     * 0.9, so 0.18 + 0.36 = 0.54. Zero downloads return 0.0 before any division.
     */
    private double computeTrend(CreatorProduct product) {
        if (product.downloads() == 0) return 0.0;
        double revenuePerDownload = product.revenue() / product.downloads();
        double normalized = Math.min(revenuePerDownload / 10.0, 1.0);
        double ratingBoost = product.rating() / 5.0;
        return Math.round((normalized * 0.6 + ratingBoost * 0.4) * 100.0) / 100.0;
    }
}
