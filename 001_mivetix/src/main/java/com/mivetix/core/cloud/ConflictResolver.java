/*
 * Chooses a conflict strategy for a file, preferring a per-file override and falling back to a
 * default, and offers a simple text merge. resolve only returns the chosen strategy and logs it;
 * it does not touch either file.
 */
package com.mivetix.core.cloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(ConflictResolver.class);

    public enum ConflictStrategy {
        LOCAL_WINS,
        REMOTE_WINS,
        LAST_WRITE_WINS,
        MERGE,
        MANUAL
    }

    public record Conflict(
            String fileId,
            Path localPath,
            Path remotePath,
            Instant localModified,
            Instant remoteModified,
            String localHash,
            String remoteHash
    ) {}

    private final Map<String, ConflictStrategy> strategyOverrides = new ConcurrentHashMap<>();
    /**
     * Starts as LAST_WRITE_WINS; volatile so that threads resolving afterwards see a newly set
     * default.
     */
    private volatile ConflictStrategy defaultStrategy = ConflictStrategy.LAST_WRITE_WINS;

    public void setDefaultStrategy(ConflictStrategy strategy) {
        this.defaultStrategy = strategy;
        log.info("Default conflict strategy set to: {}", strategy);
    }

    public ConflictStrategy getDefaultStrategy() {
        return defaultStrategy;
    }

    public void setStrategy(String fileId, ConflictStrategy strategy) {
        // ConcurrentHashMap rejects nulls, so a null file id or strategy throws
        // NullPointerException.
        strategyOverrides.put(fileId, strategy);
    }

    public ConflictStrategy resolve(Conflict conflict) {
        // A null fileId throws NullPointerException here for the same reason.
        ConflictStrategy strategy = strategyOverrides.getOrDefault(conflict.fileId(), defaultStrategy);
        log.info("Resolving conflict for {} with strategy: {}", conflict.fileId(), strategy);
        return strategy;
    }

    public String mergeContent(String localContent, String remoteContent) {
        if (localContent.equals(remoteContent)) {
            return localContent;
        }
        // Different inputs are joined around a marker line: "a" and "b" give "a\n--- MERGED
        // ---\nb".
        String merged = localContent + "\n--- MERGED ---\n" + remoteContent;
        log.info("Auto-merged content for conflicting file");
        return merged;
    }

    public void clearOverrides() {
        strategyOverrides.clear();
    }
}
