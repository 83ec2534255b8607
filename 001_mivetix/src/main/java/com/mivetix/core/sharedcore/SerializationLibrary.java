package com.mivetix.core.sharedcore;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SerializationLibrary - Serialization and deserialization utilities.
 *
 * <p>Provides methods for converting objects to string representations,
 * deserializing strings back to typed objects, JSON conversion, and validation.</p>
 */
public class SerializationLibrary {

    private static final Logger log = LoggerFactory.getLogger(SerializationLibrary.class);

    private final Gson gson = new Gson();

    /**
     * Creates a new SerializationLibrary instance.
     */
    public SerializationLibrary() {
    }

    /**
     * Serializes an object to a string representation.
     *
     * @param obj the object to serialize
     * @return the string representation
     */
    public String serialize(Object obj) {
        if (obj == null) {
            log.warn("serialize called with null object");
            // Null yields the text "null", never a null reference.
            return "null";
        }
        log.info("Serializing object: {}", obj.getClass().getName());
        return gson.toJson(obj);
    }

    /**
     * Deserializes a JSON string to an object of the specified type. Strings are
     * returned as-is.
     *
     * @param json  the string to deserialize
     * @param type  the target type class
     * @param <T>   the target type
     * @return the deserialized object, or null on failure
     */
    @SuppressWarnings("unchecked")
    public <T> T deserialize(String json, Class<T> type) {
        if (json == null || type == null) {
            log.warn("deserialize called with null argument");
            return null;
        }
        log.info("Deserializing to type: {}", type.getName());
        // Identity check on the class. The input string is returned unchanged.
        if (type == String.class) {
            return (T) json;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            log.error(e, "Failed to deserialize to type: {}", type.getName());
            return null;
        }
    }

    /**
     * Serializes a list of objects to a string representation.
     *
     * @param items the list to serialize
     * @return the string representation of the list
     */
    public String serializeList(List<?> items) {
        if (items == null) {
            log.warn("serializeList called with null list");
            return "[]";
        }
        log.info("Serializing list of {} items", items.size());
        return gson.toJson(items);
    }

    /**
     * Deserializes a string to a list of typed objects.
     *
     * @param json the string to deserialize
     * @param type the element type class
     * @param <T>  the element type
     * @return the deserialized list, or an empty list on failure
     */
    public <T> List<T> deserializeList(String json, Class<T> type) {
        if (json == null || type == null) {
            log.warn("deserializeList called with null argument");
            return new ArrayList<>();
        }
        log.info("Deserializing list to type: {}", type.getName());
        try {
            return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        } catch (JsonParseException e) {
            log.error(e, "Failed to deserialize list to type: {}", type.getName());
            return new ArrayList<>();
        }
    }

    /**
     * Parses a JSON object into a Map.
     *
     * @param json the JSON string
     * @return the map representation, or an empty map if json is null or not a JSON object
     */
    public Map<String, Object> toMap(String json) {
        if (json == null) {
            log.warn("toMap called with null json");
            return new HashMap<>();
        }
        log.info("Converting JSON to map");
        try {
            Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
            return map != null ? map : new HashMap<>();
        } catch (JsonParseException e) {
            log.error(e, "Failed to parse JSON object");
            return new HashMap<>();
        }
    }

    /**
     * Converts a Map to a JSON string representation.
     *
     * @param map the map to convert
     * @return the JSON string representation
     */
    public String toJson(Map<String, Object> map) {
        if (map == null) {
            log.warn("toJson called with null map");
            return "{}";
        }
        log.info("Converting map to JSON with {} entries", map.size());
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            // A null key, which HashMap allows, comes out as the quoted text "null".
            sb.append("\"").append(escapeJson(entry.getKey())).append("\":");
            Object v = entry.getValue();
            if (v instanceof String) {
                sb.append("\"").append(escapeJson((String) v)).append("\"");
            } else {
                // Non-strings go through String.valueOf. Numbers, booleans and null give valid
                // JSON, but nested maps or lists give their toString form. Order follows the map's
                // iteration order.
                sb.append(v);
            }
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }

    // Escapes quotes, backslashes and control characters for use inside a JSON string literal.
    private static String escapeJson(String s) {
        if (s == null) {
            // Returns the bare text null. At the key site it is wrapped in quotes.
            return "null";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quote and backslash get a backslash prefix.
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Performs a basic check that a string looks like a JSON object or array.
     *
     * @param json the string to validate
     * @return true if the trimmed string is enclosed in braces or brackets
     */
    public boolean validate(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        String trimmed = json.trim();
        // Only the first and last characters are checked after trimming. "{ not json }" passes,
        // "{]" fails.
        return (trimmed.startsWith("{") && trimmed.endsWith("}"))
                || (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }
}
