package com.mivetix.core.expansion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NamespaceReservationService {

    private static final Logger log = LoggerFactory.getLogger(NamespaceReservationService.class);

    private final ConcurrentHashMap<String, ReservedNamespace> reservations = new ConcurrentHashMap<>();

    /**
     * Reserve a namespace. Returns null if the namespace is already reserved.
     *
     * @param namespace   the namespace to reserve
     * @param owner       the owner identifier
     * @param description the reservation description
     * @return the reserved namespace, or null if already reserved
     */
    public ReservedNamespace reserve(String namespace, String owner, String description) {
        // An existing reservation is never replaced. The first owner keeps it, and the caller gets
        // null.
        if (reservations.containsKey(namespace)) {
            return null;
        }
        // The timestamp is epoch milliseconds. A null namespace throws, because ConcurrentHashMap
        // rejects null keys.
        ReservedNamespace reserved = new ReservedNamespace(namespace, owner, description, System.currentTimeMillis());
        if (reservations.putIfAbsent(namespace, reserved) != null) {
            return null;
        }
        log.info("Namespace reserved: {} by {}", namespace, owner);
        return reserved;
    }

    /**
     * Release a reserved namespace.
     *
     * @param namespace the namespace to release
     * @return true if it was reserved and now released, false if not found
     */
    public boolean release(String namespace) {
        // Any caller can release a name. The owner is not checked, and releasing an unknown name
        // just returns false.
        ReservedNamespace removed = reservations.remove(namespace);
        if (removed != null) {
            log.info("Namespace released: {}", namespace);
        }
        return removed != null;
    }

    /**
     * Check whether a namespace is available (not reserved).
     *
     * @param namespace the namespace to check
     * @return true if available
     */
    public boolean isAvailable(String namespace) {
        return !reservations.containsKey(namespace);
    }

    /**
     * Get all namespace reservations.
     *
     * @return list of reserved namespaces
     */
    public List<ReservedNamespace> getReservations() {
        // An unmodifiable snapshot with no defined order.
        return List.copyOf(reservations.values());
    }

    /**
     * Get all namespaces reserved by a specific owner.
     *
     * @param owner the owner identifier
     * @return list of reserved namespaces for that owner
     */
    public List<ReservedNamespace> getByOwner(String owner) {
        ArrayList<ReservedNamespace> results = new ArrayList<>();
        for (ReservedNamespace r : reservations.values()) {
            // Exact, case-sensitive owner match. The result is a new mutable list.
            if (r.owner().equals(owner)) {
                results.add(r);
            }
        }
        return results;
    }

    /**
     * Get the total number of namespace reservations.
     *
     * @return the count
     */
    public int count() {
        return reservations.size();
    }
}
