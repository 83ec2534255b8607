/*
 * Drives a TCP endpoint against a loopback ServerSocket that plays the peer. It checks connecting,
 * reading frames, dispatching handlers by packet type, sending, removal, and a connect that fails.
 * Each frame on the wire, in both directions, is a writeUTF type name, a writeInt payload length,
 * and then that many payload bytes.
 */
package com.mivetix.core.network;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class NetworkManagerTest {

    @TempDir
    Path dir;

    @Test
    void endpointsConnectSendAndHandOnReceivedPackets() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            NetworkManager network = core.services().require(NetworkManager.class);
            int port;
            // Port 0 picks a free port and a backlog of 1 accepts the single endpoint. The TCP
            // connect completes into the backlog, so connectAll can report connected before accept
            // is called.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = server.getLocalPort();
                NetworkEndpoint lobby = network.createEndpoint("lobby", NetworkProtocol.TCP, "127.0.0.1", port);
                BlockingQueue<Integer> sizes = new LinkedBlockingQueue<>();
                // Only "chat" packets have a handler; the handler queues the payload size so the
                // test thread can wait for it.
                lobby.onPacket("chat", p -> sizes.add(p.size()));

                network.connectAll();
                assertTrue(lobby.isConnected());
                try (Socket peer = server.accept()) {
                    DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                    // This "move" frame, with a 1-byte payload, has no handler. The chat frame
                    // that follows must still be read correctly, and the empty queue afterwards
                    // shows the move frame produced nothing.
                    out.writeUTF("move");
                    out.writeInt(1);
                    out.write(9);
                    out.writeUTF("chat");
                    out.writeInt(3);
                    out.write(new byte[]{1, 2, 3});
                    // poll with a timeout waits for a handler that may run after the write
                    // returns, without letting the test hang.
                    assertEquals(3, sizes.poll(5, TimeUnit.SECONDS));
                    assertTrue(sizes.isEmpty());

                    // The outgoing frame must read back as type "hello", length 1 and byte 7.
                    lobby.send(new Packet("hello", new byte[]{7}));
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    assertEquals("hello", in.readUTF());
                    assertEquals(1, in.readInt());
                    assertEquals(7, in.read());
                }
                // Removing an endpoint also disconnects it and drops it from the manager's lookup
                // and count.
                network.removeEndpoint("lobby");
                assertFalse(lobby.isConnected());
                assertNull(network.getEndpoint("lobby"));
                assertEquals(0, network.endpointCount());
            }
            // The server socket is closed by now, so nothing listens on the port. connect fails
            // without throwing and leaves the endpoint disconnected.
            NetworkEndpoint down = network.createEndpoint("down", NetworkProtocol.TCP, "127.0.0.1", port);
            down.connect();
            assertFalse(down.isConnected());
        } finally {
            core.shutdown();
        }
    }
}
