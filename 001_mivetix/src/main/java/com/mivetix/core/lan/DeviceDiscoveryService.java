package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for discovering devices on the local area network.
 * Provides device discovery, status tracking, and trust management.
 */
public class DeviceDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(DeviceDiscoveryService.class);

    private final Map<String, LANSDevice> knownDevices = new ConcurrentHashMap<>();

    private static final String PROBE = "MIVETIX_LAN_PROBE";
    private static final String ANSWER = "MIVETIX_LAN_DEVICE";

    /**
     * Settings: the UDP port devices answer discovery probes on (hero.client.lan.port), the address
     * probes are sent to (hero.client.lan.discovery.address: the LAN's broadcast address, or
     * 127.0.0.1 for the devices of this machine) and how long answers are awaited, in milliseconds
     * (hero.client.lan.discovery.timeout).
     */
    private final int port = Integer.getInteger("hero.client.lan.port", 47777);
    private final String probeAddress =
            System.getProperty("hero.client.lan.discovery.address", "255.255.255.255");
    private final int timeoutMs = Integer.getInteger("hero.client.lan.discovery.timeout", 1000);

    private volatile DatagramSocket responder;
    private volatile Thread responderThread;
    private volatile String announcedId;

    /**
     * Discovers available devices on the network: sends a probe and collects the answers of the
     * devices that announce themselves until the timeout. This device's own answer is left out.
     *
     * @return list of discovered devices
     */
    public List<LANSDevice> discoverDevices() {
        Map<String, LANSDevice> discovered = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] probe = PROBE.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(probeAddress), port));
            long deadline = System.currentTimeMillis() + timeoutMs;
            for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String[] parts = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8)
                        .split("\n", 3);
                if (parts.length < 3 || !parts[0].equals(ANSWER) || parts[1].equals(announcedId)) {
                    continue;
                }
                LANSDevice known = knownDevices.get(parts[1]);
                String address = answer.getAddress().getHostAddress();
                boolean sameHost = known != null && address.equals(known.ipAddress());
                LANSDevice device = new LANSDevice(parts[1], parts[2], address,
                        "available", sameHost && known.trusted(), Instant.now());
                if (known == null || !known.trusted() || sameHost) {
                    knownDevices.put(device.deviceId(), device);
                }
                discovered.put(device.deviceId(), device);
            }
        } catch (IOException e) {
            log.warn("Device discovery failed: {}", e.getMessage());
        }

        log.info("Discovered {} devices", discovered.size());
        return new ArrayList<>(discovered.values());
    }

    /**
     * Makes this device discoverable: answers probes on the discovery port with its id and name, on
     * a background thread, until stopAnnouncing. An earlier announcement is replaced.
     *
     * @param deviceId   this device's id
     * @param deviceName this device's name
     * @return false if the port can't be bound
     */
    public synchronized boolean announce(String deviceId, String deviceName) {
        stopAnnouncing();
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            log.warn("Cannot announce on port {}: {}", port, e.getMessage());
            return false;
        }
        responder = socket;
        announcedId = deviceId;
        byte[] reply = (ANSWER + "\n" + deviceId + "\n" + deviceName).getBytes(StandardCharsets.UTF_8);
        responderThread = Thread.ofPlatform().daemon().name("lan-discovery-" + port).start(() -> {
            DatagramPacket probe = new DatagramPacket(new byte[64], 64);
            while (!socket.isClosed()) {
                try {
                    probe.setLength(64);
                    socket.receive(probe);
                    if (PROBE.equals(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8))) {
                        socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                    }
                } catch (IOException e) {
                    log.debug("Discovery answers stopped: {}", e.getMessage());
                }
            }
        });
        log.info("Announcing device {} on port {}", deviceId, port);
        return true;
    }

    /**
     * Stops answering discovery probes. The port is free again when this returns: a socket closed
     * while its thread waits in receive is released only once that thread has left it.
     */
    public synchronized void stopAnnouncing() {
        if (responder != null) {
            responder.close();
            try {
                responderThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            responder = null;
            announcedId = null;
        }
    }

    /**
     * Gets all known devices.
     *
     * @return list of known devices
     */
    public List<LANSDevice> getKnownDevices() {
        return List.copyOf(knownDevices.values());
    }

    /**
     * Forgets (removes) a device from the known list.
     *
     * @param deviceId the device to forget
     * @return true if the device was found and removed
     */
    public boolean forgetDevice(String deviceId) {
        LANSDevice removed = knownDevices.remove(deviceId);
        if (removed != null) {
            log.info("Device forgotten: {}", deviceId);
            return true;
        }
        return false;
    }

    /**
     * Gets the status of a device.
     *
     * @param deviceId the device identifier
     * @return the device status
     */
    public String getDeviceStatus(String deviceId) {
        LANSDevice device = knownDevices.get(deviceId);
        return device == null ? "unknown" : device.status();
    }

    /**
     * Sets the trust status of a device.
     *
     * @param deviceId the device identifier
     * @param trusted  true to trust, false to untrust
     * @return the updated device, or null if not found
     */
    public LANSDevice setDeviceTrust(String deviceId, boolean trusted) {
        LANSDevice existing = knownDevices.get(deviceId);
        if (existing == null) {
            return null;
        }

        LANSDevice updated = new LANSDevice(
                deviceId,
                existing.deviceName(),
                existing.ipAddress(),
                existing.status(),
                trusted,
                existing.lastSeen()
        );
        knownDevices.put(deviceId, updated);
        log.info("Device trust updated: {} -> {}", deviceId, trusted);
        return updated;
    }

    /**
     * Adds a known device.
     *
     * @param device the device to add
     */
    void addDevice(LANSDevice device) {
        knownDevices.put(device.deviceId(), device);
    }

    /**
     * Returns the internal devices map.
     *
     * @return the devices map
     */
    Map<String, LANSDevice> getKnownDevicesMap() {
        return knownDevices;
    }
}
