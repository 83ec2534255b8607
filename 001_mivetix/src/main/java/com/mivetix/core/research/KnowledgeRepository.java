/*
 * Stores free-text references under generated ids, indexes those ids by topic and keeps a separate
 * technology radar. storeReference writes both the reference and its topic entry. Searches scan
 * reference contents, and radar entries are only added and listed.
 */
package com.mivetix.core.research;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class KnowledgeRepository {
    private static final Logger log = LoggerFactory.getLogger(KnowledgeRepository.class);
    private final ConcurrentHashMap<String, String> references = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<String>> topics = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TechnologyEntry> technologyRadar = new ConcurrentHashMap<>();
    private final AtomicInteger refCounter = new AtomicInteger();
    private final AtomicInteger techCounter = new AtomicInteger();
    public String storeReference(String topic, String content) {
        String id = "ref-" + refCounter.incrementAndGet();
        references.put(id, content);
        // compute runs atomically per key, so concurrent stores on the same topic each keep their
        // id. It also builds a fresh list rather than changing the stored one.
        topics.compute(topic, (k, v) -> {
            var list = v == null ? new ArrayList<String>() : new ArrayList<>(v);
            list.add(id);
            return list;
        });
        log.info("Reference stored: {}", id);
        return id;
    }
    public List<String> findReferences(String keyword) {
        // Matching is a case-insensitive substring test on the content that returns ids, so
        // "graph" finds content "Graph Databases". An empty keyword matches every reference, and a
        // null one throws NullPointerException.
        String lower = keyword.toLowerCase();
        var results = new ArrayList<String>();
        for (var entry : references.entrySet()) {
            if (entry.getValue().toLowerCase().contains(lower)) results.add(entry.getKey());
        }
        return results;
    }
    public List<String> getReferencesByTopic(String topic) {
        var ids = topics.get(topic);
        if (ids == null) return List.of();
        return List.copyOf(ids);
    }
    public List<String> searchReferences(String query) {
        return findReferences(query);
    }
    public List<TechnologyEntry> getTechnologyRadar() {
        return List.copyOf(technologyRadar.values());
    }
    public TechnologyEntry addTechnologyEntry(String name, String domain, String category, int maturity) {
        // Radar ids use their own counter, so "tech-1" and "ref-1" can exist side by side.
        String id = "tech-" + techCounter.incrementAndGet();
        TechnologyEntry entry = new TechnologyEntry(id, name, domain, category, maturity, System.currentTimeMillis());
        technologyRadar.put(id, entry);
        log.info("Technology entry added: {}", id);
        return entry;
    }
}
