package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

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
     * The user's applications folder: the setting hero.client.linux.applications.dir, else
     * $XDG_DATA_HOME/applications, else ~/.local/share/applications.
     */
    private final Path folder = Path.of(System.getProperty("hero.client.linux.applications.dir",
            System.getenv().getOrDefault("XDG_DATA_HOME", System.getProperty("user.home") + "/.local/share")
                    + "/applications"));

    /**
     * The entry's file: its name with anything but letters, digits, dot, dash and underscore made a
     * dash, plus ".desktop".
     */
    private Path file(String name) {
        return folder.resolve(name.replaceAll("[^A-Za-z0-9._-]", "-") + ".desktop");
    }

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
        // A null icon is stored as an empty string. An entry is valid when the program its command
        // starts is found: an executable path, or a name on the PATH.
        String program = exec.strip().split("\\s+")[0];
        boolean valid = program.contains("/") ? Files.isExecutable(Path.of(program))
                : Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                        .anyMatch(dir -> !dir.isEmpty() && Files.isExecutable(Path.of(dir, program)));
        DesktopEntry entry = new DesktopEntry(name, exec, icon != null ? icon : "", valid);
        // The entry is written as NAME.desktop into the applications folder, where the desktop
        // finds it. An existing entry with the same name is replaced, and the call still returns
        // true.
        try {
            Files.createDirectories(folder);
            Files.writeString(file(name), String.join("\n", "[Desktop Entry]", "Type=Application", "Name=" + name,
                    "Exec=" + exec, "Icon=" + entry.icon(), "Comment=" + (comment != null ? comment : ""), ""));
        } catch (IOException e) {
            log.warn("Cannot write desktop entry {}: {}", name, e.getMessage());
            return false;
        }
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
            try {
                Files.deleteIfExists(file(name));
            } catch (IOException e) {
                log.warn("Cannot delete desktop entry file {}: {}", name, e.getMessage());
                entries.putIfAbsent(name, removed);
                return false;
            }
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
        // False for an unknown name, or when the entry's program was not found.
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
