/*
 * Builds every marketplace subsystem once, in the constructor, and keeps each in a final field.
 * Each accessor therefore returns the same instance for the manager's whole lifetime.
 */
package com.mivetix.core.marketplace;

/**
 * Builds the marketplace subsystems around one CatalogManager, so search, purchases and downloads
 * all see the same items, and hands them out through the accessors.
 */
public class MarketplaceManager {

    private final CatalogManager catalogManager;
    private final SearchManager searchManager;
    private final PurchaseManager purchaseManager;
    private final DownloadManager downloadManager;
    private final ReviewManager reviewManager;
    private final MarketplaceDiagnostics diagnostics;

    public MarketplaceManager() {
        // The catalog has to be built first, because the search, purchase and download managers
        // each take it in their constructors and share that one instance.
        this.catalogManager = new CatalogManager();
        this.searchManager = new SearchManager(catalogManager);
        this.purchaseManager = new PurchaseManager(catalogManager);
        this.downloadManager = new DownloadManager(catalogManager);
        // Reviews and diagnostics are built without the catalog, so they hold no link to its
        // items.
        this.reviewManager = new ReviewManager();
        this.diagnostics = new MarketplaceDiagnostics();
    }

    /**
     * Each MarketplaceManager builds its own catalog, so two managers never share items; callers
     * must use one manager to see one catalog.
     */
    public CatalogManager catalogManager() { return catalogManager; }
    public SearchManager searchManager() { return searchManager; }
    public PurchaseManager purchaseManager() { return purchaseManager; }
    public DownloadManager downloadManager() { return downloadManager; }
    public ReviewManager reviewManager() { return reviewManager; }
    public MarketplaceDiagnostics diagnostics() { return diagnostics; }
}
