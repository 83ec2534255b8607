package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the client's connection to the server: the commands sent over it are kept. */
public class class_634 {

    private final List<String> sentCommands = new ArrayList<>();

    /** Sends a command (without its slash) to the server. */
    public synchronized void method_45730(String command) {
        sentCommands.add(command);
    }

    public synchronized List<String> sentCommands() {
        return List.copyOf(sentCommands);
    }
}
