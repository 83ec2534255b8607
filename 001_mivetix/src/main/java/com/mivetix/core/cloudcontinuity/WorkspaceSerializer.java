/*
 * Converts workspace state and continuity snapshots to Java object-serialization bytes and back.
 * Each write method has a read partner that must take the same fields in the same order: serialize
 * with deserialize, and serializeSnapshot with deserializeSnapshot. Every read runs through a
 * class filter that admits only strings, hash maps and byte arrays. The four conversion methods
 * turn I/O and class-loading failures into an empty array on write or null on read.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class WorkspaceSerializer {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceSerializer.class);

    /**
     * This value is returned only by getFormat and is never written into the bytes, so nothing
     * inside a stream identifies its format.
     */
    private static final String FORMAT = "hero_continuity_v1";

    /**
     * Only String, HashMap and byte[] objects may appear in the stream, plus the Map.Entry[] table
     * that HashMap checks before reading its entries. Checks with no class, such as depth or array
     * length, return UNDECIDED, which the stream accepts. Adding a field of another type means
     * adding its class here, or every read fails.
     */
    private static final ObjectInputFilter STATE_FILTER = info -> {
        Class<?> clazz = info.serialClass();
        if (clazz == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        if (clazz == String.class || clazz == HashMap.class || clazz == byte[].class
                || clazz == Map.Entry[].class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    };

    public byte[] serialize(WorkspaceState state) {
        // A null state gives an empty array, which deserialize turns back into null. An I/O
        // failure below also gives an empty array, so a caller cannot tell the two cases apart.
        if (state == null) return new byte[0];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(state.userId());
            // Each map is copied into a HashMap so that the class written is one the read filter
            // accepts, whatever Map type the state holds.
            oos.writeObject(new HashMap<>(state.openProjects()));
            oos.writeObject(new HashMap<>(state.pendingOps()));
            // The cursor is written as an object, so it must stay a String for the cast in
            // deserialize to succeed.
            oos.writeObject(state.notificationCursor());
            oos.writeObject(new HashMap<>(state.featureFlags()));
            oos.writeObject(new HashMap<>(state.entitlements()));
            oos.flush();
            byte[] data = baos.toByteArray();
            log.info("Serialized workspace state for user {} ({} bytes)", state.userId(), data.length);
            return data;
        } catch (IOException e) {
            log.error("Failed to serialize workspace state: {}", e.getMessage());
            return new byte[0];
        }
    }

    @SuppressWarnings("unchecked")
    public WorkspaceState deserialize(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter has to be set before the first readObject, because ObjectInputStream
            // refuses a filter change once reading has begun.
            ois.setObjectInputFilter(STATE_FILTER);
            String userId = (String) ois.readObject();
            // These casts are unchecked. The filter limits map contents to strings, byte arrays
            // and nested maps, not to strings alone, so an entry of the wrong type only surfaces
            // where it is used.
            Map<String, String> openProjects = (Map<String, String>) ois.readObject();
            Map<String, String> pendingOps = (Map<String, String>) ois.readObject();
            String notificationCursor = (String) ois.readObject();
            Map<String, String> featureFlags = (Map<String, String>) ois.readObject();
            Map<String, String> entitlements = (Map<String, String>) ois.readObject();
            log.info("Deserialized workspace state for user {}", userId);
            // The fields are read in exactly the order serialize wrote them: user, open projects,
            // pending ops, cursor, feature flags, entitlements.
            return new WorkspaceState(userId, openProjects, pendingOps, notificationCursor,
                    featureFlags, entitlements);
        } catch (IOException | ClassNotFoundException e) {
            log.error("Failed to deserialize workspace state: {}", e.getMessage());
            return null;
        }
    }

    public byte[] serializeSnapshot(ContinuitySnapshot snapshot) {
        if (snapshot == null) return new byte[0];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Strings and the state array are written as objects, but createdAt and version are
            // written as primitive long and int. deserializeSnapshot must therefore read them with
            // readLong and readInt at the same positions.
            oos.writeObject(snapshot.id());
            oos.writeObject(snapshot.userId());
            oos.writeObject(snapshot.state());
            oos.writeObject(snapshot.deviceId());
            oos.writeLong(snapshot.createdAt());
            oos.writeInt(snapshot.version());
            oos.flush();
            byte[] data = baos.toByteArray();
            log.info("Serialized snapshot {} ({} bytes)", snapshot.id(), data.length);
            return data;
        } catch (IOException e) {
            log.error("Failed to serialize snapshot: {}", e.getMessage());
            return new byte[0];
        }
    }

    public ContinuitySnapshot deserializeSnapshot(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The same filter is reused here. The byte[] state is an allowed class, and the
            // primitive long and int need no class check.
            ois.setObjectInputFilter(STATE_FILTER);
            String id = (String) ois.readObject();
            String userId = (String) ois.readObject();
            byte[] state = (byte[]) ois.readObject();
            String deviceId = (String) ois.readObject();
            // The primitives come after the four objects, matching the write order. Swapping this
            // order would misread the stream.
            long createdAt = ois.readLong();
            int version = ois.readInt();
            ContinuitySnapshot snapshot = new ContinuitySnapshot(id, userId, state, deviceId, createdAt, version);
            log.info("Deserialized snapshot {}", id);
            return snapshot;
        } catch (IOException | ClassNotFoundException e) {
            log.error("Failed to deserialize snapshot: {}", e.getMessage());
            return null;
        }
    }

    public String getFormat() {
        return FORMAT;
    }
}
