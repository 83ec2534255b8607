package com.mivetix.core.ioscompanion;

/**
 * Stand-in for the App Store's in-app purchase service, which can't be had here. It answers every
 * payment as unpaid, so the MarketplaceClient grants nothing through it.
 */
public class AppStore {

    /**
     * Returns whether the item was paid for.
     */
    public boolean pay(StoreItem item) {
        return false;
    }
}
