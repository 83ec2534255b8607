/*
 * Each connect opens a fresh channel and starts a daemon reader thread tied to that one channel.
 * The thread decodes frames and passes each Packet to receive, which runs the handler registered
 * for its type on that thread. send encodes frames in the same layout that readLoop decodes: a
 * writeUTF type, an int length, then the bytes. The volatile connected flag and channel reference
 * are what the reader checks to know when to stop. A read error on the current channel while still
 * connected makes the reader call disconnect itself.
 */
package com.mivetix.core.network;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Holds one handler per packet type. connect opens a TCP or UDP socket to the host and port, whose
 * incoming packets go to the handlers; disconnect closes it. On the wire a packet is one frame:
 * its type, then its payload's length and bytes (over UDP, one datagram per frame).
 */
public class NetworkEndpoint {
    private static final Logger log = LoggerFactory.getLogger(NetworkEndpoint.class);

    private final String id;
    private final NetworkProtocol protocol;
    private final String host;
    private final int port;
    private final Map<String, Consumer<Packet>> handlers = new ConcurrentHashMap<>();
    /**
     * Volatile because the reader thread and send read it without taking the endpoint's lock.
     */
    private volatile boolean connected;
    /**
     * Volatile so the reader thread sees a replaced channel; readLoop compares it by identity with
     * the channel it was started for.
     */
    private volatile Closeable channel;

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

    public synchronized void connect() {
        // A second connect while connected does nothing, so no second socket or reader is created.
        if (connected) return;
        try {
            if (protocol == NetworkProtocol.TCP) {
                // The Socket constructor connects at once; an unknown host or a refused connection
                // arrives as an IOException and is handled below.
                channel = new Socket(host, port);
            } else {
                DatagramSocket udp = new DatagramSocket();
                // A connected DatagramSocket sends address-less packets to this peer, which send
                // relies on, and receives only from it.
                udp.connect(new InetSocketAddress(host, port));
                channel = udp;
            }
        } catch (IOException e) {
            // A failed connect leaves the endpoint disconnected.
            log.warn("Cannot connect endpoint {} to {}:{}: {}", id, host, port, e.getMessage());
            return;
        }
        connected = true;
        // The reader keeps this reference. If a later connect installs a new channel, the old loop
        // sees channel != from and exits.
        Closeable opened = channel;
        Thread reader = new Thread(() -> readLoop(opened), "endpoint-" + id);
        // Daemon, so a blocked reader does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        log.info("Connected endpoint: {} ({}://{}:{})", id, protocol.name().toLowerCase(), host, port);
    }

    private void readLoop(Closeable from) {
        try {
            // Over TCP one stream serves the whole connection; over UDP it stays null and each
            // datagram is wrapped in its own stream below.
            DataInputStream stream = from instanceof Socket socket ? new DataInputStream(socket.getInputStream()) : null;
            while (connected && channel == from) {
                DataInputStream in = stream;
                if (in == null) {
                    // A datagram longer than this buffer is cut to its size by receive; the length
                    // check below then rejects the shortened frame.
                    DatagramPacket datagram = new DatagramPacket(new byte[65535], 65535);
                    ((DatagramSocket) from).receive(datagram);
                    in = new DataInputStream(new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength()));
                }
                // Over TCP, end of stream throws EOFException here, which ends the loop through
                // the catch.
                String type = in.readUTF();
                int length = in.readInt();
                // Rejected before anything is allocated for it, so a corrupt length cannot reach
                // readNBytes.
                if (length < 0) throw new IOException("Invalid frame length: " + length);
                byte[] payload = in.readNBytes(length);
                // readNBytes returns fewer bytes at end of input. For example, a UDP frame that
                // claims 100 bytes but carries 60 fails here.
                if (payload.length != length) throw new IOException("Truncated frame");
                receive(new Packet(type, payload));
            }
        } catch (IOException e) {
            // Closing the socket in disconnect also ends the loop here.
            synchronized (this) {
                // After disconnect has run, connected is false, so the exception from the closed
                // socket ends the loop quietly. Only the reader of the live channel logs and
                // disconnects.
                if (connected && channel == from) {
                    log.warn("Endpoint {} stopped receiving: {}", id, e.getMessage());
                    disconnect();
                }
            }
        }
    }

    public void disconnect() {
        // Clearing the flag first stops both the reader loop and further sends; a repeated call
        // returns here.
        if (!connected) return;
        connected = false;
        try {
            // Closing unblocks a reader waiting in read or receive, which then exits through its
            // catch.
            channel.close();
        } catch (IOException e) {
            log.warn("Failed to close endpoint {}: {}", id, e.getMessage());
        }
        log.info("Disconnected endpoint: {}", id);
    }

    public void send(Packet packet) {
        // A disconnected endpoint, or a failed write, drops the packet with a warning instead of
        // throwing, so callers cannot tell from the call that nothing was sent.
        if (!connected) {
            log.warn("Cannot send packet, endpoint not connected: {}", id);
            return;
        }
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            out.writeUTF(packet.type());
            // The receiver reads exactly this many bytes after the length, so it has to equal
            // payload().length.
            out.writeInt(packet.size());
            out.write(packet.payload());
            // Building the whole frame first lets it go out in one write. Locking on the socket
            // keeps frames from concurrent senders from interleaving on the stream.
            byte[] bytes = frame.toByteArray();
            if (channel instanceof Socket socket) {
                synchronized (socket) {
                    socket.getOutputStream().write(bytes);
                }
            } else {
                ((DatagramSocket) channel).send(new DatagramPacket(bytes, bytes.length));
            }
        } catch (IOException e) {
            log.warn("Failed to send packet type={} on {}: {}", packet.type(), id, e.getMessage());
            return;
        }
        log.debug("Sent packet type={} size={} on {}", packet.type(), packet.size(), id);
    }

    public void onPacket(String type, Consumer<Packet> handler) {
        // Replaces any handler already set for this type.
        handlers.put(type, handler);
    }

    public void removeHandler(String type) {
        handlers.remove(type);
    }

    public void receive(Packet packet) {
        // Packets whose type has no handler are dropped without a log line.
        Consumer<Packet> handler = handlers.get(packet.type());
        if (handler != null) {
            handler.accept(packet);
        }
    }
}
