package com.mivetix.core.authservice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: reads a code the program sends to the user, whose delivery is the debug log here. */
public final class SentCode {

    private SentCode() {
    }

    /** Runs the sending call and returns the last word of the last log line it wrote. */
    public static String capture(Runnable send) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("hero.client.log.debug", "true");
        System.setErr(new PrintStream(out, true));
        try {
            send.run();
        } finally {
            System.setErr(err);
            System.clearProperty("hero.client.log.debug");
        }
        String text = out.toString().trim();
        return text.substring(text.lastIndexOf(' ') + 1);
    }
}
