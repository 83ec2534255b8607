/*
 * Holds one project asset, tied to its project by projectId.
 */
package com.mivetix.core.creatortoolkit;

import java.util.UUID;

public record CreatorAsset(String assetId, String projectId, String type, String label, String uri,
                           String tag) {

    /**
     * A new asset under a random id.
     */
    public CreatorAsset(String projectId, String type, String label, String uri, String tag) {
        // A fresh UUID on each call, so identical arguments still give unequal assets.
        this(UUID.randomUUID().toString(), projectId, type, label, uri, tag);
    }
}
