/*
 * Two lookup tables for persistence: a Serializer per exact Class that turns single values into
 * strings and back, and a FormatCodec per PersistenceFormat that does the same for whole maps.
 * Registering again for a key overwrites the earlier entry. The getters return null when nothing
 * is registered, so callers check the matching has method first.
 */
package com.mivetix.core.persistence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializerRegistry {

    private static final Logger log = LoggerFactory.getLogger(SerializerRegistry.class);

    public interface Serializer<T> {
        String serialize(T value);
        T deserialize(String data);
    }

    public interface FormatCodec {
        String serialize(Map<String, Object> data);
        Map<String, Object> deserialize(String data);
    }

    /**
     * Keyed by the exact Class, so a serializer registered for a supertype is not found for its
     * subclasses.
     */
    private final Map<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<>();
    private final Map<PersistenceFormat, FormatCodec> formatCodecs = new ConcurrentHashMap<>();

    public <T> void registerSerializer(Class<T> type, Serializer<T> serializer) {
        serializers.put(type, serializer);
        log.debug("Registered serializer for: {}", type.getName());
    }

    /**
     * The cast holds because registerSerializer only stores a Serializer<T> under the key
     * Class<T>.
     */
    @SuppressWarnings("unchecked")
    public <T> Serializer<T> getSerializer(Class<T> type) {
        return (Serializer<T>) serializers.get(type);
    }

    public <T> boolean hasSerializer(Class<T> type) {
        return serializers.containsKey(type);
    }

    public void registerFormatCodec(PersistenceFormat format, FormatCodec codec) {
        formatCodecs.put(format, codec);
        log.debug("Registered codec for format: {}", format);
    }

    public FormatCodec getFormatCodec(PersistenceFormat format) {
        return formatCodecs.get(format);
    }

    public boolean hasFormatCodec(PersistenceFormat format) {
        return formatCodecs.containsKey(format);
    }

    public int serializerCount() { return serializers.size(); }
    public int codecCount() { return formatCodecs.size(); }

    public void removeSerializer(Class<?> type) {
        serializers.remove(type);
    }

    /**
     * Clears both tables; format codecs can otherwise only be overwritten, not removed one at a
     * time.
     */
    public void clear() {
        serializers.clear();
        formatCodecs.clear();
    }
}
