/*
 * Keeps translated entries for reuse under generated ids and finds the stored text that best
 * matches a search string. storeEntry takes ids from a counter, findBestMatch scans every entry,
 * and clearMemory empties the map but leaves the counter as it is.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TranslationMemory {
    private static final Logger log = LoggerFactory.getLogger(TranslationMemory.class);
    private final ConcurrentHashMap<String, TranslationEntry> memory = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    public String storeEntry(String locale, String key, String value) {
        // Ids run mem-1, mem-2 and so on. Because a clear leaves the counter alone, ids issued
        // after a clear never repeat earlier ones, and storing the same text twice gives two
        // entries.
        String id = "mem-" + counter.incrementAndGet();
        memory.put(id, new TranslationEntry(locale, key, value));
        log.info("Memory entry stored: {}", id);
        return id;
    }

    /**
     * Among the entries whose value contains text, ignoring case, this picks the one with the
     * longest value. For text "cat", the values "Cat" and "Concatenate" score 3 and 11, so
     * "Concatenate" wins. The result is null when nothing matches.
     */
    public TranslationEntry findBestMatch(String text) {
        String lower = text.toLowerCase();
        TranslationEntry best = null;
        int bestScore = 0;
        for (TranslationEntry entry : memory.values()) {
            if (entry.value().toLowerCase().contains(lower)) {
                int score = entry.value().length();
                // The strict comparison keeps the first entry seen when two scores tie. An entry
                // with an empty value scores 0, so it is never returned, even for empty text,
                // which every value contains.
                if (score > bestScore) {
                    bestScore = score;
                    best = entry;
                }
            }
        }
        return best;
    }

    public TranslationEntry getEntry(String entryId) {
        return memory.get(entryId);
    }

    /**
     * The counts are worked out from the current entries on each call and returned in an immutable
     * map.
     */
    public Map<String, Long> getMemoryStats() {
        return Map.of(
                "totalEntries", (long) memory.size(),
                "uniqueLocales", memory.values().stream().map(TranslationEntry::locale).distinct().count(),
                "uniqueKeys", memory.values().stream().map(TranslationEntry::key).distinct().count()
        );
    }

    public void clearMemory() {
        memory.clear();
        log.info("Translation memory cleared");
    }
}
