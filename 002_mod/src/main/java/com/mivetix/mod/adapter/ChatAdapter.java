package com.mivetix.mod.adapter;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Puts client-side messages into the game's chat. Without a running client the message only goes
 * to the log.
 */
public class ChatAdapter {
    private static final Logger log = LoggerFactory.getLogger(ChatAdapter.class);
    private static final String PREFIX = "\u00a76[Hero] ";

    public void addToChat(String message) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc == null) {
            log.info("[chat] {}", message);
            return;
        }
        mc.field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470(message));
    }

    /** The message after the "[Hero]" prefix, in the given colour code. */
    public void addToChatWithPrefix(String color, String message) {
        addToChat(PREFIX + color + message);
    }
}
