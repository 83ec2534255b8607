package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Central database manager. Composes all database subsystems.
 */
public class DatabaseManager {
    private static final Logger log = LoggerFactory.getLogger(DatabaseManager.class);
    /**
     * A quoted text, left as it is, or a named parameter such as ":name" (not a "::" cast).
     */
    private static final Pattern NAMED_PARAMETER = Pattern.compile("'(?:[^']|'')*'|(?<!:):(\\w+)");

    /**
     * Builds and owns one instance of each subsystem and hands them out through the accessors
     * below.
     */
    private final SchemaRegistry schemaRegistry;
    private final MigrationEngine migrationEngine;
    private final BackupCoordinator backupCoordinator;
    private final QueryOptimizer queryOptimizer;
    private final ReplicationManager replicationManager;
    private final ConnectionPool connectionPool;
    private final AuditStore auditStore;
    private final DatabaseDiagnostics diagnostics;
    private final AtomicBoolean initialized;
    private final AtomicLong startTime;

    /**
     * Creates a DatabaseManager with all subsystems.
     */
    public DatabaseManager() {
        this.schemaRegistry = new SchemaRegistry();
        this.connectionPool = new ConnectionPool();
        this.migrationEngine = new MigrationEngine(connectionPool);
        this.backupCoordinator = new BackupCoordinator(connectionPool);
        this.queryOptimizer = new QueryOptimizer();
        this.replicationManager = new ReplicationManager();
        this.auditStore = new AuditStore();
        this.diagnostics = new DatabaseDiagnostics();
        this.initialized = new AtomicBoolean(false);
        this.startTime = new AtomicLong();
    }

    /**
     * Initializes the database with a default configuration.
     */
    public boolean initialize() {
        // Only the call that flips the flag registers tables and sets the start time. Other
        // callers get false. After shutdown this runs again, and because put overwrites, the table
        // count stays 3.
        if (initialized.compareAndSet(false, true)) {
            startTime.set(Instant.now().toEpochMilli());

            schemaRegistry.registerTable("users", "id INT, name VARCHAR, email VARCHAR");
            schemaRegistry.registerTable("assets", "id INT, asset_id VARCHAR, content_type VARCHAR");
            schemaRegistry.registerTable("audit_log", "id INT, user_id VARCHAR, action VARCHAR");
            // The registered tables are created in the pool's database, where queries run.
            try (Statement statement = connectionPool.database().createStatement()) {
                for (String table : schemaRegistry.getAllTables()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                            + schemaRegistry.getTableSchema(table) + ")");
                }
            } catch (SQLException e) {
                diagnostics.recordError("initialize", e.getMessage());
            }

            log.info("Database initialized with {} tables", schemaRegistry.getTableCount());
            return true;
        }
        return false;
    }

    /**
     * Applies a migration to the specified version.
     *
     * @param targetVersion the target migration version
     * @return the result of the migration
     */
    public MigrationResult migrate(String targetVersion) {
        // A null version fails before anything is registered or recorded.
        if (targetVersion == null) {
            return new MigrationResult(false, targetVersion, "version must not be null", 0L);
        }

        // A version with no registered migration gets one first, so the apply step always finds
        // it; a registered one keeps its script. Running the same version again adds another
        // applied result.
        if (!migrationEngine.validateMigration(targetVersion)) {
            migrationEngine.createMigration(targetVersion, "Migration to " + targetVersion, "SCRIPT");
        }
        var result = migrationEngine.applyMigration(targetVersion);
        diagnostics.recordMigration(result.success());
        return result;
    }

    /**
     * Creates a backup with the given identifier.
     *
     * @param backupId the backup identifier
     * @return true if the backup was created successfully
     */
    public boolean backup(String backupId) {
        if (backupId == null) {
            return false;
        }

        // Covers only the tables registered now. Before initialize the list may be empty, and the
        // backup still succeeds with size 0.
        var tables = schemaRegistry.getAllTables();
        var result = backupCoordinator.createBackup(backupId, tables);
        diagnostics.recordBackup(result);
        return result;
    }

    /**
     * Restores from a backup.
     *
     * @param backupId the backup identifier
     * @return true if the restore was successful
     */
    public boolean restore(String backupId) {
        if (backupId == null) {
            return false;
        }

        return backupCoordinator.restoreBackup(backupId);
    }

    /**
     * Returns the current database status.
     *
     * @return the database status
     */
    public DatabaseStatus getStatus() {
        // Uptime is in ms since initialize, or 0 when not initialized. The flag is read twice, so
        // a concurrent shutdown can split status and uptime.
        return new DatabaseStatus(
                initialized.get() ? "connected" : "disconnected",
                migrationEngine.getCurrentVersion(),
                connectionPool.getActiveConnections(),
                schemaRegistry.getTableCount(),
                initialized.get() ? Instant.now().toEpochMilli() - startTime.get() : 0
        );
    }

    /**
     * Executes a query with the given parameters.
     *
     * @param query        the SQL query
     * @param parameters   the query parameters
     * @return the query result
     */
    public QueryResult runQuery(String query, Map<String, Object> parameters) {
        if (query == null || query.isBlank()) {
            return new QueryResult(false, List.of(), 0L, 0);
        }

        // The duration covers analyzeQuery and the run on the pool's database, and is measured in
        // whole milliseconds.
        var start = Instant.now().toEpochMilli();
        queryOptimizer.analyzeQuery(query);
        var rows = new ArrayList<Map<String, Object>>();
        int rowCount;
        try {
            rowCount = execute(query, parameters == null ? Map.of() : parameters, rows);
        } catch (SQLException e) {
            diagnostics.recordError("query", e.getMessage());
            return new QueryResult(false, List.of(), Instant.now().toEpochMilli() - start, 0);
        }
        // Only durations strictly over 100 ms are recorded as slow. Exactly 100 is not.
        var slowQueryThreshold = 100L;
        var duration = Instant.now().toEpochMilli() - start;
        diagnostics.recordQuery(duration);

        if (duration > slowQueryThreshold) {
            queryOptimizer.recordSlowQuery(new SlowQuery(query, duration, "unknown", start));
        }

        log.info("Executed query in {} ms: {}", duration, query);
        return new QueryResult(true, List.copyOf(rows), duration, rowCount);
    }

    /**
     * Runs the query with its named parameters (":name") bound as values, outside quoted text.
     * Rows of a result set go into rows, keyed by column label, and their number is returned; an
     * update returns its count of changed rows.
     */
    private int execute(String query, Map<String, Object> parameters, List<Map<String, Object>> rows)
            throws SQLException {
        var names = new ArrayList<String>();
        var sql = NAMED_PARAMETER.matcher(query).replaceAll(m -> {
            if (m.group(1) == null) {
                return Matcher.quoteReplacement(m.group());
            }
            names.add(m.group(1));
            return "?";
        });
        try (PreparedStatement statement = connectionPool.database().prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                if (!parameters.containsKey(names.get(i))) {
                    throw new SQLException("No value for parameter " + names.get(i));
                }
                statement.setObject(i + 1, parameters.get(names.get(i)));
            }
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                var columns = resultSet.getMetaData();
                while (resultSet.next()) {
                    var row = new LinkedHashMap<String, Object>();
                    for (int c = 1; c <= columns.getColumnCount(); c++) {
                        row.put(columns.getColumnLabel(c), resultSet.getObject(c));
                    }
                    rows.add(Collections.unmodifiableMap(row));
                }
            }
            return rows.size();
        }
    }

    /**
     * Shuts down the database.
     */
    public void shutdown() {
        // Only clears the flag. Subsystems keep their data, and initialize can run again.
        initialized.set(false);
        log.info("Database shut down");
    }

    /**
     * Returns the schema registry.
     */
    public SchemaRegistry schemaRegistry() {
        return schemaRegistry;
    }

    /**
     * Returns the migration engine.
     */
    public MigrationEngine migrationEngine() {
        return migrationEngine;
    }

    /**
     * Returns the backup coordinator.
     */
    public BackupCoordinator backupCoordinator() {
        return backupCoordinator;
    }

    /**
     * Returns the query optimizer.
     */
    public QueryOptimizer queryOptimizer() {
        return queryOptimizer;
    }

    /**
     * Returns the replication manager.
     */
    public ReplicationManager replicationManager() {
        return replicationManager;
    }

    /**
     * Returns the connection pool.
     */
    public ConnectionPool connectionPool() {
        return connectionPool;
    }

    /**
     * Returns the audit store.
     */
    public AuditStore auditStore() {
        return auditStore;
    }

    /**
     * Returns the database diagnostics.
     */
    public DatabaseDiagnostics diagnostics() {
        return diagnostics;
    }
}
