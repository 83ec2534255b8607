package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's chat HUD: the messages added to chat, oldest first. */
public class class_338 {

    private final List<String> messages = new ArrayList<>();

    /** Adds a message to chat. */
    public synchronized void method_1812(class_2561 message) {
        messages.add(message.getString());
    }

    public synchronized List<String> messages() {
        return List.copyOf(messages);
    }
}
