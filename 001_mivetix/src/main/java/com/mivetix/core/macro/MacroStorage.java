/*
 * Writes each macro as pretty-printed JSON to <id>.json in one directory and deletes those files
 * by id; IOExceptions are logged rather than thrown.
 */
package com.mivetix.core.macro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public class MacroStorage {
    private static final Logger log = LoggerFactory.getLogger(MacroStorage.class);
    private final Path storageDir;
    private final Gson gson;

    public MacroStorage(Path storageDir) {
        this.storageDir = storageDir;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // A failure here is only logged, and later saves into the missing directory then fail and
        // log as well.
        try { Files.createDirectories(storageDir); } catch (IOException e) { log.error(e, "Cannot create macro dir"); }
    }

    public void save(Macro macro) {
        Path file = storageDir.resolve(macro.id() + ".json");
        // Saving the same id again overwrites the earlier file.
        try (Writer w = Files.newBufferedWriter(file)) { gson.toJson(macro, w); }
        catch (IOException e) { log.error(e, "Failed to save macro: {}", macro.id()); }
    }

    public void delete(String id) { try { Files.deleteIfExists(storageDir.resolve(id + ".json")); } catch (IOException e) { log.error(e, "Failed to delete macro: {}", id); } }
}
