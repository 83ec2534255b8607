/*
 * Entry point for documentation work, tying together the repository, the review workflow, the
 * publishing pipeline and the diagnostics counters. Creations, successful publishes and searches
 * are counted in diagnostics as they pass through. The status summary combines each document's
 * stored status with its review state from the workflow. Review requests go to the workflow, which
 * marks the document and queues it for the named reviewer.
 */
package com.mivetix.core.documentation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class DocumentationManager {
    private static final Logger log = LoggerFactory.getLogger(DocumentationManager.class);
    private final DocumentRepository repository;
    private final ReviewWorkflow reviewWorkflow;
    private final PublishingPipeline publishingPipeline;
    private final DocumentationDiagnostics diagnostics;

    public DocumentationManager(DocumentRepository repository,
                                ReviewWorkflow reviewWorkflow,
                                PublishingPipeline publishingPipeline,
                                DocumentationDiagnostics diagnostics) {
        this.repository = repository;
        this.reviewWorkflow = reviewWorkflow;
        this.publishingPipeline = publishingPipeline;
        this.diagnostics = diagnostics;
    }

    /**
     * Synchronized so two calls through this manager with the same id cannot both pass the
     * existence check and save; saves made directly on the repository are not covered by this
     * lock.
     */
    public synchronized boolean createDocument(Document document) {
        if (repository.findById(document.id()) != null) {
            log.warn("Document already exists: {}", document.id());
            return false;
        }
        repository.save(document);
        diagnostics.recordDocumentCreated();
        log.info("Document created: {}", document.id());
        return true;
    }

    public Document getDocument(String documentId) {
        return repository.findById(documentId);
    }

    public void updateDocument(String documentId, Document document) {
        // Saves under document.id(), not documentId, and does not check that the document already
        // exists.
        repository.save(document);
        log.info("Document updated: {}", documentId);
    }

    public List<Document> searchDocuments(String query) {
        diagnostics.recordSearch();
        return repository.search(query);
    }

    public List<Document> getDocumentsByProduct(String product) {
        // The empty version makes the repository match every version of the product.
        return repository.findByProductAndVersion(product, "");
    }

    public DocStatus getDocumentationStatus() {
        List<Document> all = repository.findAll();
        int total = all.size();
        int published = (int) all.stream().filter(d -> "published".equals(d.status())).count();
        int inReview = (int) all.stream()
                .filter(d -> "needs_review".equals(reviewWorkflow.getDocumentStatus(d.id()))).count();
        int approved = (int) all.stream()
                .filter(d -> "approved".equals(reviewWorkflow.getDocumentStatus(d.id()))).count();
        // Anything not published counts as a draft, including documents under review. The inReview
        // and approved counts come from the workflow and can overlap the published count.
        return new DocStatus(total, published, total - published, inReview, approved);
    }

    /**
     * Publishes through the pipeline and counts it; false for an unknown document.
     */
    public boolean publishDocument(String documentId, String version) {
        // Each successful publish lowers the diagnostic draft count, even when the document was
        // already published.
        boolean published = publishingPipeline.publish(documentId, version);
        if (published) {
            diagnostics.recordDocumentPublished();
        }
        return published;
    }

    public ReviewWorkflow reviewWorkflow() {
        return reviewWorkflow;
    }

    public void requestReview(String documentId, String reviewerId) {
        // The workflow logs "system" as the author; addPendingReview is package-private and
        // reachable here because both classes share this package.
        reviewWorkflow.submitForReview(documentId, "system");
        reviewWorkflow.addPendingReview(reviewerId, documentId);
        log.info("Review requested for document {} by reviewer {}", documentId, reviewerId);
    }
}
