package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MigrationCoordinator {

    private static final Logger log = LoggerFactory.getLogger(MigrationCoordinator.class);

    private final List<MigrationStrategy> strategies = new ArrayList<>();
    private final Map<String, Integer> migrationTargets = new ConcurrentHashMap<>();

    public interface MigrationStrategy {
        String schemaId();
        int fromVersion();
        SchemaDefinition migrate(SchemaDefinition old);
    }

    /**
     * The list is re-sorted by fromVersion, lowest first, after every add, and resolve walks it
     * in that order.
     */
    public void addStrategy(MigrationStrategy strategy) {
        strategies.add(strategy);
        strategies.sort(Comparator.comparingInt(MigrationStrategy::fromVersion));
    }

    /**
     * With no target set for the id, or a target at or below the schema's version, the same
     * instance is returned and no strategy runs. Otherwise only strategies for the same schema id
     * whose fromVersion is at or above the schema's version and below the target are applied,
     * and each receives the previous one's
     * output.
     */
    public SchemaDefinition resolve(SchemaDefinition schema) {
        int target = migrationTargets.getOrDefault(schema.schemaId(), schema.version());
        if (target <= schema.version()) {
            return schema;
        }
        SchemaDefinition current = schema;
        for (MigrationStrategy strategy : strategies) {
            if (strategy.schemaId().equals(schema.schemaId()) && strategy.fromVersion() >= schema.version()
                    && strategy.fromVersion() < target) {
                current = strategy.migrate(current);
                log.debug("Migration applied: {} from v{} to v{}", schema.schemaId(),
                        strategy.fromVersion(), strategy.fromVersion() + 1);
            }
        }
        return current;
    }

    public void setTargetVersion(String schemaId, int version) {
        migrationTargets.put(schemaId, version);
    }

    /**
     * -1 means no target has been set. In that case resolve uses the schema's own version instead.
     */
    public int getTargetVersion(String schemaId) {
        return migrationTargets.getOrDefault(schemaId, -1);
    }
}
