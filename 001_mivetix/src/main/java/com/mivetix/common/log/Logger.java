package com.mivetix.common.log;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Named logger that writes one line per message to standard error. Messages take {} placeholders
 * filled from the arguments in order; a Throwable left over after the placeholders, or passed
 * first to error(Throwable, ...), has its stack trace printed after the line. Debug lines are
 * written only when the system property hero.client.log.debug is true.
 */
public final class Logger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void debug(String message, Object... args) {
        if (Boolean.getBoolean("hero.client.log.debug")) {
            write("DEBUG", null, message, args);
        }
    }

    public void info(String message, Object... args) {
        write("INFO", null, message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", null, message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", null, message, args);
    }

    public void error(Throwable error, String message, Object... args) {
        write("ERROR", error, message, args);
    }

    private void write(String level, Throwable error, String message, Object[] args) {
        StringBuilder line = new StringBuilder();
        line.append('[').append(LocalTime.now().format(TIME)).append("] [").append(level)
                .append("] [").append(name).append("] ");
        int next = 0;
        String text = String.valueOf(message);
        int from = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && next < args.length) {
            line.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        line.append(text.substring(from));
        if (error == null && next < args.length && args[args.length - 1] instanceof Throwable t) {
            error = t;
        }
        PrintStream out = System.err;
        synchronized (out) {
            out.println(line);
            if (error != null) {
                error.printStackTrace(out);
            }
        }
    }
}
