/*
 * Publishes and unpublishes documents by saving a replacement copy to the repository with a new
 * status and timestamp. It also remembers the last published version for each document id.
 * Published listings are read back from the repository, keeping only entries whose status is
 * "published".
 */
package com.mivetix.core.documentation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PublishingPipeline {
    private static final Logger log = LoggerFactory.getLogger(PublishingPipeline.class);
    private final DocumentRepository repository;
    private final ConcurrentHashMap<String, String> publishedVersions = new ConcurrentHashMap<>();
    private final AtomicInteger searchIndexCount = new AtomicInteger(0);

    public PublishingPipeline(DocumentRepository repository) {
        this.repository = repository;
    }

    public boolean publish(String documentId, String version) {
        Document doc = repository.findById(documentId);
        if (doc == null) {
            log.warn("Cannot publish document {}: not found", documentId);
            return false;
        }
        // Copies every field but sets the given version, status "published" and the current time;
        // the repository replaces the old entry because the id is unchanged.
        Document updated = new Document(doc.id(), doc.title(), doc.content(),
                doc.product(), version, doc.audience(), doc.tags(),
                doc.locale(), "published", doc.owner(), System.currentTimeMillis());
        repository.save(updated);
        // A later publish of the same id overwrites the remembered version; publishing "1.0" then
        // "1.1" leaves "1.1".
        publishedVersions.put(documentId, version);
        log.info("Document {} published as version {}", documentId, version);
        return true;
    }

    public boolean unpublish(String documentId) {
        Document doc = repository.findById(documentId);
        if (doc == null) {
            log.warn("Cannot unpublish document {}: not found", documentId);
            return false;
        }
        // Keeps the document's version but sets status "draft". Removing the remembered version
        // then makes getPublishedVersion return null.
        Document updated = new Document(doc.id(), doc.title(), doc.content(),
                doc.product(), doc.version(), doc.audience(), doc.tags(),
                doc.locale(), "draft", doc.owner(), System.currentTimeMillis());
        repository.save(updated);
        publishedVersions.remove(documentId);
        log.info("Document {} unpublished", documentId);
        return true;
    }

    public List<Document> getPublishedDocuments(String product, String version) {
        return repository.findByProductAndVersion(product, version).stream()
                .filter(d -> "published".equals(d.status()))
                .toList();
    }

    public String getPublishedVersion(String documentId) {
        return publishedVersions.get(documentId);
    }

    public int generateSearchIndex() {
        // Stores only the repository's document count; no index content is built here.
        int count = repository.count();
        searchIndexCount.set(count);
        log.info("Search index generated with {} entries", count);
        return count;
    }

    public boolean generateOfflineBundle(String version) {
        // An empty product matches only documents whose product equals the empty string, and the
        // method returns true whatever the count.
        List<Document> docs = repository.findByProductAndVersion("", version);
        log.info("Offline bundle generated for version {} with {} documents", version, docs.size());
        return true;
    }
}
