/*
 * Catalogue of emote definitions keyed by id, seeded with five built-in emotes at construction and
 * open to more through register. Lookups are by id, by case-insensitive category, or by a
 * case-insensitive substring search over name, id and tags. AnimationManager reads definitions
 * from here to build clips.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EmoteLibrary {

    private static final Logger log = LoggerFactory.getLogger(EmoteLibrary.class);

    /**
     * The compact constructor copies the tags into an unmodifiable list, so a definition's tags
     * cannot change after creation; List.copyOf throws on a null list or a null tag.
     */
    public record EmoteDefinition(String id, String name, String category, int duration, List<String> tags) {
        public EmoteDefinition {
            tags = List.copyOf(tags);
        }
    }

    private final Map<String, EmoteDefinition> emotes = new ConcurrentHashMap<>();

    public EmoteLibrary() {
        // The animation loader logs these durations as milliseconds.
        registerBuiltin("wave", "Wave", "greeting", 2000, List.of("hand", "hello"));
        registerBuiltin("dance", "Dance", "celebration", 4000, List.of("move", "party"));
        registerBuiltin("sit", "Sit", "idle", 1000, List.of("rest", "pose"));
        registerBuiltin("point", "Point", "action", 1500, List.of("hand", "direction"));
        registerBuiltin("salute", "Salute", "greeting", 2500, List.of("hand", "respect"));
    }

    /**
     * Unlike register, this does no null check and writes no log line.
     */
    private void registerBuiltin(String id, String name, String category, int duration, List<String> tags) {
        emotes.put(id, new EmoteDefinition(id, name, category, duration, tags));
    }

    /**
     * A null definition or id gives false; an existing id, built-in or not, is overwritten.
     */
    public boolean register(EmoteDefinition definition) {
        if (definition == null || definition.id() == null) {
            return false;
        }
        emotes.put(definition.id(), definition);
        log.info("Registered emote: {} ({})", definition.id(), definition.name());
        return true;
    }

    public EmoteDefinition get(String emoteId) {
        return emotes.get(emoteId);
    }

    public boolean contains(String emoteId) {
        return emotes.containsKey(emoteId);
    }

    public List<EmoteDefinition> findByCategory(String category) {
        // A null category matches nothing, since equalsIgnoreCase returns false for null.
        return emotes.values().stream()
                .filter(e -> e.category().equalsIgnoreCase(category))
                .toList();
    }

    public List<EmoteDefinition> search(String query) {
        // A null query throws here, and an empty query matches every emote because every string
        // contains "". "hand" matches wave, point and salute through their tags.
        String lower = query.toLowerCase();
        return emotes.values().stream()
                .filter(e -> e.name().toLowerCase().contains(lower) ||
                             e.id().toLowerCase().contains(lower) ||
                             e.tags().stream().anyMatch(t -> t.toLowerCase().contains(lower)))
                .toList();
    }

    public Set<String> availableEmotes() {
        // An immutable snapshot of the ids at call time.
        return Set.copyOf(emotes.keySet());
    }

    public int size() {
        return emotes.size();
    }
}
