/*
 * Keeps endpoints by id and fans connect and disconnect out to all of them. Failures inside each
 * endpoint are logged there and never reach the caller. The global traffic flag is only stored and
 * returned here.
 */
package com.mivetix.core.network;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkManager {
    private static final Logger log = LoggerFactory.getLogger(NetworkManager.class);

    private final Map<String, NetworkEndpoint> endpoints = new ConcurrentHashMap<>();
    /**
     * Nothing in this class reads this flag; it only holds the value for callers.
     */
    private volatile boolean globalTrafficEnabled = true;

    public NetworkEndpoint createEndpoint(String id, NetworkProtocol protocol, String host, int port) {
        NetworkEndpoint endpoint = new NetworkEndpoint(id, protocol, host, port);
        // An existing endpoint with the same id loses its map entry but is not disconnected by
        // this call.
        endpoints.put(id, endpoint);
        log.info("Created network endpoint: {} ({}://{}:{})", id, protocol.name().toLowerCase(), host, port);
        return endpoint;
    }

    public NetworkEndpoint getEndpoint(String id) {
        return endpoints.get(id);
    }

    public void removeEndpoint(String id) {
        NetworkEndpoint endpoint = endpoints.remove(id);
        if (endpoint != null) {
            // Removed from the map first, so connectAll and disconnectAll no longer reach it.
            endpoint.disconnect();
        }
    }

    public void connectAll() {
        for (NetworkEndpoint ep : endpoints.values()) {
            // Endpoints connect one after another on the caller's thread, so a slow TCP connect
            // delays the rest.
            ep.connect();
        }
    }

    public void disconnectAll() {
        for (NetworkEndpoint ep : endpoints.values()) {
            ep.disconnect();
        }
    }

    public void setGlobalTrafficEnabled(boolean enabled) {
        this.globalTrafficEnabled = enabled;
    }

    public boolean isGlobalTrafficEnabled() {
        return globalTrafficEnabled;
    }

    public int endpointCount() {
        return endpoints.size();
    }
}
