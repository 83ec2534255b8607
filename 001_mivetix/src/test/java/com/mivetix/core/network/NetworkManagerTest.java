package com.mivetix.core.network;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NetworkManagerTest {

    @TempDir
    Path dir;

    @Test
    void endpointsConnectAndHandOnReceivedPackets() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            NetworkManager network = core.services().require(NetworkManager.class);
            NetworkEndpoint lobby = network.createEndpoint("lobby", NetworkProtocol.TCP, "127.0.0.1", 25565);
            List<Integer> sizes = new ArrayList<>();
            lobby.onPacket("chat", p -> sizes.add(p.size()));

            network.connectAll();
            assertTrue(lobby.isConnected());
            lobby.receive(new Packet("chat", new byte[]{1, 2, 3}));
            lobby.receive(new Packet("move", new byte[]{1}));
            assertEquals(List.of(3), sizes);

            network.removeEndpoint("lobby");
            assertFalse(lobby.isConnected());
            assertNull(network.getEndpoint("lobby"));
            assertEquals(0, network.endpointCount());
        } finally {
            core.shutdown();
        }
    }
}
