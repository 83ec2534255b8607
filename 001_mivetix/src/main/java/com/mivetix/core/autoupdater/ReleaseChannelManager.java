/*
 * Holds the named release channels and which one is current. Three channels exist from
 * construction, and more can be registered at run time. setChannel only switches to a name already
 * in the map, and entries are never removed, so the current channel is always a registered one.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ReleaseChannelManager {
    private static final Logger log = LoggerFactory.getLogger(ReleaseChannelManager.class);

    private final ConcurrentHashMap<String, ChannelInfo> channels = new ConcurrentHashMap<>();
    /**
     * Volatile, so a switch made on one thread is seen by readers on other threads, such as the
     * update check that runs on the scheduler's thread.
     */
    private volatile String currentChannel = "stable";

    public ReleaseChannelManager() {
        channels.put("stable", new ChannelInfo("stable", "Stable releases", false));
        channels.put("beta", new ChannelInfo("beta", "Beta releases", false));
        // Alpha is the only built-in channel created with the approval flag set.
        channels.put("alpha", new ChannelInfo("alpha", "Alpha releases", true));
    }

    public boolean setChannel(String channel) {
        // Names are case-sensitive: "beta" passes, but "Beta" is rejected.
        if (channel != null && channels.containsKey(channel)) {
            currentChannel = channel;
            log.info("Channel set to: {}", channel);
            return true;
        }
        log.warn("Invalid channel: {}", channel);
        return false;
    }

    public String getChannel() {
        return currentChannel;
    }

    public List<String> getAvailableChannels() {
        return List.copyOf(channels.keySet());
    }

    public boolean isAllowed(String channel) {
        // Applies the same test as setChannel without switching the channel.
        return channel != null && channels.containsKey(channel);
    }

    public String getChannelDescription(String channel) {
        ChannelInfo info = channels.get(channel);
        // A name that is not registered gets this fixed text instead of null.
        return info == null ? "Unknown channel" : info.description();
    }

    public void registerChannel(String name, String description, boolean requiresApproval) {
        if (name != null) {
            // Registering a name that already exists replaces its entry, including a built-in one;
            // a null description is accepted.
            channels.put(name, new ChannelInfo(name, description, requiresApproval));
            log.info("Channel registered: {}", name);
        }
    }

    private record ChannelInfo(String name, String description, boolean requiresApproval) {}
}
