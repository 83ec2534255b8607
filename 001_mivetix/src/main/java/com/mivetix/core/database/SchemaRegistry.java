/*
 * Maps table names to their column definitions as text, which DatabaseManager uses to create
 * tables and choose what to back up. Names and schemas are kept as given, with no parsing or
 * validation.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schema registry. Manages database table schemas.
 */
public class SchemaRegistry {
    private static final Logger log = LoggerFactory.getLogger(SchemaRegistry.class);

    private final ConcurrentHashMap<String, String> schemas;

    public SchemaRegistry() {
        this.schemas = new ConcurrentHashMap<>();
    }

    public void registerTable(String tableName, String schema) {
        if (tableName == null || schema == null) return;
        // Registering a name again replaces its schema.
        schemas.put(tableName, schema);
        log.info("Registered table {} with schema", tableName);
    }

    public String getTableSchema(String tableName) {
        if (tableName == null) return null;
        return schemas.get(tableName);
    }

    public boolean tableExists(String tableName) {
        // Checks only the registry, not the database.
        return tableName != null && schemas.containsKey(tableName);
    }

    public List<String> getAllTables() {
        // Returns an immutable copy in the map's iteration order, not in registration order.
        return List.copyOf(schemas.keySet());
    }

    public int getTableCount() {
        return schemas.size();
    }
}
