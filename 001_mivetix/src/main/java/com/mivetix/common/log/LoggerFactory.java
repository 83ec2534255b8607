package com.mivetix.common.log;

/**
 * Hands out a logger named after the class that asks for it.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }
}
