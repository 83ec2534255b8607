/*
 * Keeps documents in memory keyed by id and answers id lookups, product and version filters, and
 * free-text searches over them. Saving under an id that already exists replaces the earlier
 * document. The publishing and update paths rely on that to store changed copies.
 */
package com.mivetix.core.documentation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DocumentRepository {
    private static final Logger log = LoggerFactory.getLogger(DocumentRepository.class);
    private final ConcurrentHashMap<String, Document> store = new ConcurrentHashMap<>();
    /**
     * Incremented on every save, including replacements, and decremented only when a delete
     * actually removes something, so its value can exceed count(), which reports the map size.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    public void save(Document document) {
        store.put(document.id(), document);
        counter.incrementAndGet();
        log.debug("Document saved: {}", document.id());
    }

    public Document findById(String documentId) {
        return store.get(documentId);
    }

    public List<Document> findAll() {
        return List.copyOf(store.values());
    }

    public List<Document> findByProductAndVersion(String product, String version) {
        // Product must match exactly; a null or empty version matches every version of that
        // product.
        return store.values().stream()
                .filter(d -> d.product().equals(product)
                        && (version == null || version.isEmpty() || d.version().equals(version)))
                .toList();
    }

    public List<Document> search(String query) {
        // Null or blank queries return an empty list rather than matching everything.
        if (query == null || query.isBlank()) return List.of();
        String lower = query.toLowerCase();
        // Case-insensitive substring match on title, content or any tag; for example "Api" finds a
        // document tagged "rest-api".
        return store.values().stream()
                .filter(d -> d.title().toLowerCase().contains(lower)
                        || d.content().toLowerCase().contains(lower)
                        || d.tags().stream().anyMatch(t -> t.toLowerCase().contains(lower)))
                .toList();
    }

    public void delete(String documentId) {
        Document removed = store.remove(documentId);
        if (removed != null) {
            counter.decrementAndGet();
            log.debug("Document deleted: {}", documentId);
        }
    }

    public int count() {
        return store.size();
    }
}
