/*
 * Holds registered commands by id and a list of executed ids. Executing a command only checks that
 * its id is registered and records it in history; no action is run. Search matches the query,
 * ignoring case, as a substring of a command's name or category.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class CommandPalette {

    private static final Logger log = LoggerFactory.getLogger(CommandPalette.class);

    public record UICommand(String id, String name, String category, String shortcut) {}

    private final Map<String, UICommand> commands = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> history = new CopyOnWriteArrayList<>();

    public void registerCommand(String id, String name, String category, String shortcut) {
        if (id == null || name == null) {
            log.warn("Attempted to register command with null arguments");
            return;
        }
        // Registering an id again replaces the earlier command. Category and shortcut may be null.
        commands.put(id, new UICommand(id, name, category, shortcut));
        log.info("Registered command: {} ({})", id, name);
    }

    public boolean executeCommand(String commandId) {
        if (commandId != null && commands.containsKey(commandId)) {
            // History keeps every execution in order, duplicates included, until clearHistory is
            // called.
            history.add(commandId);
            log.info("Executed command: {}", commandId);
            return true;
        }
        log.warn("Unknown command: {}", commandId);
        return false;
    }

    public List<UICommand> searchCommands(String query) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // Example: query "Nav" becomes "nav" and matches a command named "Open Navigation" or one
        // in category "navigation".
        String lower = query.toLowerCase();
        // Null categories are skipped. Names are never null here because registerCommand rejects a
        // null name.
        return commands.values().stream()
                .filter(c -> c.name().toLowerCase().contains(lower)
                        || (c.category() != null && c.category().toLowerCase().contains(lower)))
                .collect(Collectors.toUnmodifiableList());
    }

    public List<String> getCommandHistory() {
        return List.copyOf(history);
    }

    public void clearHistory() {
        history.clear();
        log.info("Cleared command history");
    }

    public boolean isRegistered(String commandId) {
        if (commandId == null) {
            return false;
        }
        return commands.containsKey(commandId);
    }
}
