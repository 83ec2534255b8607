/*
 * Chooses a serialization format per schema id, defaulting to JSON, and finds registry entries
 * with a JSON fallback. It encodes and decodes objects as UTF-8 JSON text with one shared Gson
 * instance.
 */
package com.mivetix.core.serialization;

import com.google.gson.Gson;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializerResolver {

    private static final Logger log = LoggerFactory.getLogger(SerializerResolver.class);

    private final SerializerRegistry registry;
    private final Map<String, SerializationFormat> formatPreferences = new ConcurrentHashMap<>();
    /**
     * Gson instances are thread-safe, so this one is shared by every call.
     */
    private final Gson gson = new Gson();

    public SerializerResolver(SerializerRegistry registry) {
        this.registry = registry;
    }

    public SerializationFormat resolveFormat(String schemaId) {
        return formatPreferences.getOrDefault(schemaId, SerializationFormat.JSON);
    }

    public void setFormatPreference(String schemaId, SerializationFormat format) {
        formatPreferences.put(schemaId, format);
    }

    /**
     * Tries the exact format first, then the JSON entry for the same type and namespace. It
     * returns null, after a warning, when neither is registered.
     */
    public SerializerRegistry.SerializerEntry resolve(String type, String namespace, SerializationFormat format) {
        var entry = registry.get(type, namespace, format);
        if (entry == null) {
            entry = registry.get(type, namespace, SerializationFormat.JSON);
        }
        if (entry == null) {
            log.warn("No serializer found for {} in namespace {} with format {}", type, namespace, format);
        }
        return entry;
    }

    public byte[] serialize(Object object, SerializationFormat format) {
        log.debug("Serializing object with format {}", format);
        return gson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    public <T> T deserialize(byte[] data, SerializationFormat format, Class<T> type) {
        log.debug("Deserializing {} bytes with format {} to type {}", data.length, format, type);
        // Bytes are read back as UTF-8, matching serialize; malformed JSON makes Gson throw rather
        // than return null.
        return gson.fromJson(new String(data, StandardCharsets.UTF_8), type);
    }
}
