/*
 * Runs LAN discovery and sessions between the core and a second set of services in the same
 * process, both using one loopback port. The two sides share a passphrase, so a token sealed by
 * the peer can authenticate it to the host. Joining a session requires authentication followed by
 * trust. A second test checks that sealed data round-trips, uses a fresh nonce each time, and is
 * refused when tampered with.
 */
package com.mivetix.core.lan;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LANManagerTest {

    @TempDir
    Path configDir;

    @Test
    void devicesFindEachOtherOnThisMachineAndOnlyAnAuthenticatedOneJoinsTheHostedSession() throws Exception {
        // Binding to port 0 and closing at once yields a port that is probably free for discovery
        // to reuse.
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("hero.client.config.dir", configDir.toString());
        System.setProperty("hero.client.lan.port", String.valueOf(port));
        // Discovery is sent to loopback, so both sides on this machine hear each other.
        System.setProperty("hero.client.lan.discovery.address", "127.0.0.1");
        System.setProperty("hero.client.lan.discovery.timeout", "500");
        // The peer services are constructed after this property is set, so they read the same key
        // as the core.
        System.setProperty("hero.client.lan.key", "our lan passphrase");
        MiveTix core = MiveTix.bootstrap();
        // The other device of the LAN, running the same services.
        var peerDiscovery = new DeviceDiscoveryService();
        var peerSecurity = new LANSecurityService();
        try {
            var lan = core.services().require(LANManager.class);
            // The peer announces first, so the core's discovery has someone to find.
            assertTrue(peerDiscovery.announce("peer-1", "Sam's laptop"));
            List<LANSDevice> found = lan.discoverDevices();
            assertEquals(List.of("peer-1"), found.stream().map(LANSDevice::deviceId).toList());
            assertEquals("127.0.0.1", found.get(0).ipAddress());
            assertEquals("Sam's laptop", found.get(0).deviceName());
            // stopAnnouncing is repeated in finally, so announcing stops even when an assertion
            // fails first.
            peerDiscovery.stopAnnouncing();

            // Creating a session announces the host under its id and session name, which the
            // peer's discovery then picks up.
            LANSession session = lan.createSession("host-1", "Creative build");
            LANSDevice host = peerDiscovery.discoverDevices().get(0);
            assertEquals("host-1", host.deviceId());
            assertEquals("Creative build", host.deviceName());

            // An unauthenticated, untrusted device cannot join.
            assertFalse(lan.joinSession(session.sessionId(), "peer-1"), "not trusted yet");
            var security = lan.securityService();
            String token = peerSecurity.encryptData("peer-1");
            // The token the peer sealed from its own id works only for that id, so a different id
            // fails with it.
            assertFalse(security.authenticateDevice("peer-2", token));
            assertTrue(security.authenticateDevice("peer-1", token));
            security.establishTrust("peer-1");
            assertTrue(lan.joinSession(session.sessionId(), "peer-1"));
            assertEquals(List.of("peer-1"), lan.getConnectedDevices(session.sessionId()).stream()
                    .map(LANSDevice::deviceId).toList());

            lan.shareFile(session.sessionId(), "worldedit.jar", new byte[2048]);
            lan.shareFile(session.sessionId(), "notes.txt", new byte[10]);
            SyncResult plugins = lan.syncPlugins(session.sessionId());
            assertEquals(1, plugins.pluginsSynced());
            // Only the .jar file counts as a plugin, so 1 plugin and 2048 bytes are synced, across
            // 2 devices (the host and the joined peer).
            assertEquals(2, plugins.devicesSynced());
            assertEquals(2048, plugins.bytesSynced());
        } finally {
            peerDiscovery.stopAnnouncing();
            core.shutdown();
            // The LAN properties are cleared so later tests fall back to defaults.
            for (String key : List.of("port", "discovery.address", "discovery.timeout", "key")) {
                System.clearProperty("hero.client.lan." + key);
            }
        }
    }

    @Test
    void dataIsSealedWithTheKeyAndAnythingElseIsRefused() {
        var security = new LANSecurityService();
        String sealed = security.encryptData("seed:1234");
        assertEquals("seed:1234", security.decryptData(sealed));
        assertNotEquals(sealed, security.encryptData("seed:1234"), "each message gets its own nonce");
        // The sealed form, decoded from Base64, does not contain the plaintext.
        assertFalse(new String(Base64.getDecoder().decode(sealed)).contains("seed"));

        byte[] tampered = Base64.getDecoder().decode(sealed);
        // Flipping one bit of the last byte makes decryption return null instead of altered text.
        tampered[tampered.length - 1] ^= 1;
        assertNull(security.decryptData(Base64.getEncoder().encodeToString(tampered)));
        assertNull(security.decryptData("not base64!"));
        // A separate instance without the shared passphrase has its own key and cannot open the
        // sealed text.
        assertNull(new LANSecurityService().decryptData(sealed), "without a shared passphrase each key is its own");
    }
}
