package com.mivetix.core.network;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Holds one handler per packet type. Connection state is a flag only; connect and disconnect just
 * flip it and log.
 */
public class NetworkEndpoint {
    private static final Logger log = LoggerFactory.getLogger(NetworkEndpoint.class);

    private final String id;
    private final NetworkProtocol protocol;
    private final String host;
    private final int port;
    private final Map<String, Consumer<Packet>> handlers = new ConcurrentHashMap<>();
    private volatile boolean connected;

    public NetworkEndpoint(String id, NetworkProtocol protocol, String host, int port) {
        this.id = id;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String id() { return id; }

    public NetworkProtocol protocol() { return protocol; }

    public String host() { return host; }

    public int port() { return port; }

    public boolean isConnected() { return connected; }

    public void connect() {
        // Idempotent: a second connect returns here without changing state or logging again.
        if (connected) return;
        connected = true;
        log.info("Connected endpoint: {} ({}://{}:{})", id, protocol.name().toLowerCase(), host, port);
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        log.info("Disconnected endpoint: {}", id);
    }

    public void send(Packet packet) {
        // A disconnected endpoint drops the packet with a warning instead of throwing, so callers
        // cannot tell from the call that nothing was sent.
        if (!connected) {
            log.warn("Cannot send packet, endpoint not connected: {}", id);
            return;
        }
        log.debug("Sent packet type={} size={} on {}", packet.type(), packet.size(), id);
    }

    /**
     * Registering a type that already has a handler replaces it. The backing ConcurrentHashMap
     * throws NullPointerException for a null type or handler.
     */
    public void onPacket(String type, Consumer<Packet> handler) {
        handlers.put(type, handler);
    }

    public void removeHandler(String type) {
        handlers.remove(type);
    }

    public void receive(Packet packet) {
        // Packets whose type has no handler are ignored silently. The handler runs on the thread
        // that calls receive.
        Consumer<Packet> handler = handlers.get(packet.type());
        if (handler != null) {
            handler.accept(packet);
        }
    }
}
