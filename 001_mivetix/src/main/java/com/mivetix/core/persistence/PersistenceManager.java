/*
 * Holds named DataStore instances in memory and mirrors each to a pretty-printed JSON file named
 * "<name>.json" under one data directory, using Gson. save writes a store's entries and marks it
 * clean, while load reads a file back into a store that is created on demand. saveAll walks the
 * stores in memory, whereas loadAll walks the JSON files on disk. IO failures are logged and
 * swallowed, so callers get no error signal.
 */
package com.mivetix.core.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceManager {

    private static final Logger log = LoggerFactory.getLogger(PersistenceManager.class);

    private final Map<String, DataStore> stores = new ConcurrentHashMap<>();
    private final Path dataDir;
    private final Gson gson;

    /**
     * A failure here is only logged; save calls createDirectories again for the file's parent
     * before writing.
     */
    public PersistenceManager(Path dataDir) {
        this.dataDir = dataDir;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            log.error(e, "Failed to create data directory: {}", dataDir);
        }
    }

    /**
     * Replaces any store already registered under this name, discarding its in-memory entries.
     * save and load use JSON files whatever format is given here.
     */
    public DataStore createStore(String name, PersistenceFormat format) {
        var store = new DataStore(name, format);
        stores.put(name, store);
        return store;
    }

    public DataStore getStore(String name) {
        // An unknown name gets a new JSON-format store, registered so later calls share it.
        return stores.computeIfAbsent(name, n -> new DataStore(n, PersistenceFormat.JSON));
    }

    public void save(String name) {
        var store = stores.get(name);
        // Names with no store in memory are skipped without touching disk.
        if (store == null) return;
        Path file = dataDir.resolve(name + ".json");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                gson.toJson(store.all(), writer);
            }
            // Reached only after the writer closed without error, so a failed write leaves the
            // store dirty.
            store.markClean();
            log.info("Saved data store: {}", name);
        } catch (IOException e) {
            log.error(e, "Failed to save data store: {}", name);
        }
    }

    public void load(String name) {
        Path file = dataDir.resolve(name + ".json");
        if (!Files.exists(file)) return;
        var store = getStore(name);
        try (Reader reader = Files.newBufferedReader(file)) {
            // Parsing into a raw Map gives Gson's default types, so numbers come back as Double
            // and nested objects as maps. An empty file yields null, hence the guard. putAll
            // merges, so keys absent from the file stay in the store.
            Map<String, Object> data = gson.fromJson(reader, Map.class);
            if (data != null) store.putAll(data);
        } catch (IOException e) {
            log.error(e, "Failed to load data store: {}", name);
        }
    }

    public void saveAll() {
        for (String name : stores.keySet()) {
            save(name);
        }
    }

    public void loadAll() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir, "*.json")) {
            for (Path file : stream) {
                // The store name is the file name with ".json" removed, for example "players.json"
                // becomes "players".
                String name = file.getFileName().toString().replace(".json", "");
                load(name);
            }
        } catch (IOException e) {
            log.error(e, "Failed to load all data stores");
        }
    }

    public void deleteStore(String name) {
        // The in-memory store is dropped even if deleting the file then fails.
        stores.remove(name);
        try {
            Files.deleteIfExists(dataDir.resolve(name + ".json"));
        } catch (IOException e) {
            log.error(e, "Failed to delete data store file: {}", name);
        }
    }

    public int storeCount() { return stores.size(); }
}
