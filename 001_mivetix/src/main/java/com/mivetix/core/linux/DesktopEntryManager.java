package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Linux desktop entry manager.
 */
public class DesktopEntryManager {

    private static final Logger log = LoggerFactory.getLogger(DesktopEntryManager.class);
    /**
     * Keyed by entry name. ConcurrentHashMap rejects null keys, hence the null checks before each
     * lookup.
     */
    private final ConcurrentHashMap<String, DesktopEntry> entries = new ConcurrentHashMap<>();

    /**
     * Creates a new desktop entry.
     * @param name name
     * @param exec command
     * @param icon icon path
     * @param comment comment
     * @return true if created
     */
    public boolean createEntry(String name, String exec, String icon, String comment) {
        if (name == null || exec == null) {
            log.warn("createEntry called with null arguments");
            return false;
        }
        // A null icon is stored as an empty string. New entries always start valid.
        DesktopEntry entry = new DesktopEntry(name, exec, icon != null ? icon : "", true);
        // An existing entry with the same name is replaced, and the call still returns true.
        entries.put(name, entry);
        log.info("Created desktop entry: {}", name);
        return true;
    }

    /**
     * Removes a desktop entry.
     * @param name entry name
     * @return true if removed
     */
    public boolean removeEntry(String name) {
        if (name == null) {
            log.warn("removeEntry called with null name");
            return false;
        }
        DesktopEntry removed = entries.remove(name);
        if (removed != null) {
            log.info("Removed desktop entry: {}", name);
            return true;
        }
        log.warn("Desktop entry not found: {}", name);
        return false;
    }

    /**
     * Checks whether an entry exists.
     * @param name entry name
     * @return true if exists
     */
    public boolean entryExists(String name) {
        if (name == null) {
            return false;
        }
        return entries.containsKey(name);
    }

    /**
     * Returns all desktop entries.
     * @return list of entries
     */
    public List<DesktopEntry> getEntries() {
        // A copy of the current values, in no defined order; changing it leaves the entries
        // untouched.
        return new ArrayList<>(entries.values());
    }

    /**
     * Validates a desktop entry.
     * @param name entry name
     * @return true if valid
     */
    public boolean validateEntry(String name) {
        if (name == null) {
            return false;
        }
        DesktopEntry entry = entries.get(name);
        // False for an unknown name. Since createEntry always sets valid, any entry it made
        // passes.
        return entry != null && entry.valid();
    }

    /**
     * Desktop entry data.
     * @param name name
     * @param exec command
     * @param icon icon path
     * @param valid validity
     */
    public record DesktopEntry(String name, String exec, String icon, boolean valid) {}
}
