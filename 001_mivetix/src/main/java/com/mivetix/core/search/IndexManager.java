/*
 * Holds searchable documents in a concurrent map keyed by document id and keeps an estimated total
 * size beside it. Each add, replace or remove adjusts the counter by the estimate of the document
 * involved. As long as every change goes through these methods, the counter equals the sum of the
 * estimates of the documents present.
 */
package com.mivetix.core.search;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class IndexManager {
    private static final Logger log = LoggerFactory.getLogger(IndexManager.class);

    private final ConcurrentMap<String, SearchDocument> index = new ConcurrentHashMap<>();
    private final AtomicLong indexSize = new AtomicLong();

    public boolean indexDocument(SearchDocument document) {
        if (document == null || document.documentId() == null) {
            return false;
        }
        // put hands back the document it replaced, so the old estimate can be subtracted before
        // the new one is added; replacing a 40-byte estimate with a 60-byte one moves the total by
        // +20.
        SearchDocument previous = index.put(document.documentId(), document);
        if (previous != null) {
            // A replaced document no longer counts towards the index size
            indexSize.addAndGet(-estimateSize(previous));
        }
        indexSize.addAndGet(estimateSize(document));
        log.debug("Indexed document: {}", document.documentId());
        return true;
    }

    public int bulkIndex(List<SearchDocument> documents) {
        if (documents == null) return 0;
        int count = 0;
        // Null documents and documents without an id are skipped silently, so the returned count
        // can be smaller than the list; a null list returns 0.
        for (SearchDocument doc : documents) {
            if (indexDocument(doc)) {
                count++;
            }
        }
        log.info("Bulk indexed {} documents", count);
        return count;
    }

    public boolean removeDocument(String documentId) {
        SearchDocument removed = index.remove(documentId);
        if (removed != null) {
            indexSize.addAndGet(-estimateSize(removed));
            log.debug("Removed document: {}", documentId);
            return true;
        }
        return false;
    }

    public boolean refreshIndex(String sourceService) {
        return true;
    }

    public long getIndexSize() {
        return indexSize.get();
    }

    public int getDocumentCount() {
        return index.size();
    }

    public List<SearchDocument> getDocuments() {
        // An immutable snapshot of the values, so indexing after this call does not change the
        // returned list.
        return List.copyOf(index.values());
    }

    private long estimateSize(SearchDocument doc) {
        if (doc == null) return 0;
        long size = 0;
        // Counts two bytes per character of the id, title, description, source service, each tag
        // and locale, skipping null fields; id "d1" and title "Cat" with nothing else give (2 + 3)
        // × 2 = 10.
        if (doc.documentId() != null) size += doc.documentId().length() * 2L;
        if (doc.title() != null) size += doc.title().length() * 2L;
        if (doc.description() != null) size += doc.description().length() * 2L;
        if (doc.sourceService() != null) size += doc.sourceService().length() * 2L;
        if (doc.tags() != null) {
            size += doc.tags().stream().mapToLong(t -> t.length() * 2L).sum();
        }
        if (doc.locale() != null) size += doc.locale().length() * 2L;
        return size;
    }
}
