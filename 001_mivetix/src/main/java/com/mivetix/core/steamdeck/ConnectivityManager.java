/*
 * Decides whether the machine has network access by scanning its interfaces, without contacting
 * any host.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reads this machine's network interfaces.
 */
public class ConnectivityManager {
    private static final Logger log = LoggerFactory.getLogger(ConnectivityManager.class);

    /**
     * Online when any interface other than loopback is up.
     */
    public boolean isOnline() {
        try {
            // The interface's addresses are not checked, so true means an active link, not a
            // reachable host.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (n.isUp() && !n.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A SocketException from the listing or from any single interface ends the scan, and
            // the method returns false instead of throwing.
            log.warn("Cannot read the network interfaces: {}", e.getMessage());
        }
        return false;
    }
}
