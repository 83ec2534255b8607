/*
 * Holds serializer entries in a concurrent map keyed by type, namespace and format joined with
 * colons. The first registration for a key wins. get, unregister and the filters all read that
 * same map.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializerRegistry {

    private static final Logger log = LoggerFactory.getLogger(SerializerRegistry.class);

    private final Map<String, SerializerEntry> serializers = new ConcurrentHashMap<>();

    public record SerializerEntry(String type, String namespace,
                                   SerializationFormat format, Object handler) {}

    public void register(String type, String namespace, SerializationFormat format, Object handler) {
        String key = type + ":" + namespace + ":" + format;
        // putIfAbsent makes the duplicate check and the insert atomic. A second register for the
        // same key keeps the earlier handler, so replacing one takes an unregister first.
        if (serializers.putIfAbsent(key, new SerializerEntry(type, namespace, format, handler)) != null) {
            log.warn("Duplicate serializer: {}", key);
            return;
        }
        log.debug("Serializer registered: {}", key);
    }

    public void unregister(String type, String namespace, SerializationFormat format) {
        String key = type + ":" + namespace + ":" + format;
        serializers.remove(key);
    }

    public SerializerEntry get(String type, String namespace, SerializationFormat format) {
        return serializers.get(type + ":" + namespace + ":" + format);
    }

    /**
     * A live view of the map's values, so later registrations show through. getByType and
     * getByNamespace instead return unmodifiable lists taken at call time.
     */
    public Collection<SerializerEntry> getAll() { return serializers.values(); }

    public Collection<SerializerEntry> getByType(String type) {
        return serializers.values().stream()
                .filter(s -> s.type().equals(type))
                .toList();
    }

    public Collection<SerializerEntry> getByNamespace(String namespace) {
        return serializers.values().stream()
                .filter(s -> s.namespace().equals(namespace))
                .toList();
    }

    public int count() { return serializers.size(); }

    public void clear() { serializers.clear(); }
}
